/*
 * Turns notifications on from Settings, answers the runtime permission request by hand and checks
 * the on state, then posts an episode notification and delivers its intent twice. The first
 * delivery opens the player at that drama and episode; the second, after going back, leaves
 * Settings showing. Robolectric shadows record the permission request and the posted notifications
 * so the test can read and answer them.
 */
package com.valnelia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

@RunWith(HostRunner.class)
public class NotificationsTest {
    @Test
    public void enablingAsksPermissionAndAnEpisodeNotificationOpensThePlayerOnce() throws Exception {
        MainActivity activity = User.launch();
        User.tab(activity, R.id.tab_profile);
        User.tap(activity, "Settings");
        User.tap(activity, "Notification");
        assertNotNull(User.find(activity, "Notifications are off"));
        // Enabling records the wish and asks for the permission; granted, notifications are on.
        ArrayList<View> found = new ArrayList<>();
        // Searched by content description, then narrowed to the Switch so the click reaches the
        // toggle itself.
        activity.getWindow().getDecorView().findViewsWithText(found, "Enable notifications", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.removeIf(view -> !(view instanceof Switch));
        found.get(0).performClick();
        // Robolectric records the request instead of showing a dialog, so the test must answer it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // Both flags are already stored before any answer: notifications are wanted and the
        // permission was asked for.
        assertTrue(NotificationCenter.INSTANCE.desired(activity) && NotificationCenter.INSTANCE.asked(activity));
        // The grant is set on the application first, so permission checks made while handling the
        // result see it granted; passing a granted result alone does not change the permission
        // state.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        User.idle(500);
        assertNotNull(User.find(activity, "Notifications are on"));
        // An episode update for a server drama; its intent opens the player there, once.
        Drama drama = HuntContent.INSTANCE.getDramas().stream().filter(d -> d.getId().equals("d1002")).findFirst().get();
        assertTrue(NotificationCenter.INSTANCE.post(activity, drama, 3));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The notification's PendingIntent is unwrapped through its shadow to get the Intent it
        // would launch.
        Intent intent = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // A copy is delivered each time, so whatever the app changes on it leaves the saved intent
        // intact for the second delivery.
        activity.onNewIntent(new Intent(intent));
        User.idle(500);
        PlayerScreens player = User.screen(activity, "player");
        assertEquals("d1002", HuntContent.INSTANCE.getDramas().get(player.getIndex()).getId());
        assertEquals(3, player.getEpisode());
        assertNotNull(User.find(activity, "Player screen"));
        User.back(activity);
        // The same intent again leaves Settings showing, so an episode notification opens the
        // player only once.
        activity.onNewIntent(new Intent(intent));
        User.idle(500);
        assertNotNull(User.find(activity, "Notifications are on"));
    }
}
