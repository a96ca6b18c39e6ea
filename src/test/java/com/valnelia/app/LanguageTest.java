/*
 * Checks that choosing Spanish in Settings recreates the activity, which shows the launch screen
 * and then home with Spanish labels and the server's Spanish catalogue. A lifecycle callback
 * registered after the first launch records each activity created later, so the test reads the
 * recreated instance instead of the original one.
 */
package com.valnelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(HostRunner.class)
public class LanguageTest {
    @Test
    public void choosingALanguageRestartsFromTheSplashInThatLanguage() throws Exception {
        MainActivity activity = User.launch();
        // Filled on the main thread in creation order, so its last entry is the newest activity.
        List<Activity> created = new ArrayList<>();
        ((Application) RuntimeEnvironment.getApplication()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle state) { created.add(a); }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle out) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
        User.tab(activity, R.id.tab_profile);
        User.tap(activity, "Settings");
        User.tap(activity, "Language");
        User.tap(activity, "Español");
        User.find(activity, "Select").performClick();
        // Runs the queued recreation so the new activity exists before created is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated activity opens on the launch screen, then home in Spanish with the
        // server's Spanish catalogue.
        MainActivity restarted = (MainActivity) created.get(created.size() - 1);
        // Three children at first: the launch screen above the home shell and the route surface;
        // two means the launch screen has been removed.
        ViewGroup root = restarted.findViewById(R.id.root);
        assertEquals(3, root.getChildCount());
        // Also waits for loading to end, so the catalogue read below is complete and not a partial
        // list.
        AppHost.run(() -> root.getChildCount() == 2 && !HuntContent.INSTANCE.getLoading());
        assertEquals("es", AppLanguage.INSTANCE.getSelection());
        List<String> shown = User.shown(restarted, false);
        assertTrue(shown.toString(), shown.containsAll(List.of("Descubrir", "Cortos", "Mi lista", "Perfil", "Historial de reproducción", "Comentarios", "Ajustes")));
        List<String> titles = new ArrayList<>();
        HuntContent.INSTANCE.getDramas().forEach(drama -> titles.add(drama.getTitle()));
        // Two Spanish titles, against the four English dramas in LaunchTest, show the catalogue
        // was replaced in the chosen language.
        assertEquals(List.of("Corazón en Subasta", "La Hija Perdida"), titles);
    }
}
