/*
 * Checks that likes and saves show at once: in the player the marks and counts change before any
 * reply, and the server's counts then reach the same values. In Shorts a save sent with a replaced
 * token shows at once, then rolls back with a toast, and the server's count stays where it was.
 * marks turns each status string into one comparable line, and the token is restored before the
 * final checks so the server can still be read.
 */
package com.valnelia.app;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.zalrolin.daram.api.DramaApiClient;
import com.zalrolin.daram.api.ShortPlayApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class LikeSaveTest {
    @Test
    public void likeAndSaveCountAtOnceTheServerFollowsAndARefusalRollsBack() throws Exception {
        Device.install();
        MainActivity activity = User.launch();
        User.tapText(activity, "Second Chance Kitchen");
        PlayerScreens player = User.screen(activity, "player");
        // Each get() calls playbackStatus again, so every wait sees the current status, not a
        // snapshot.
        Supplier<String> status = player::playbackStatus;
        AppHost.run(() -> status.get().contains("vid=d1004 episode=1 playing=true"));
        // Pausing keeps the player's controls, with Save and Like, on screen for the clicks below.
        User.pause(activity, player);
        // Saved and liked in the player: the marks and counts change at once, the server's counts follow.
        User.onScreen(activity, "Save to My List").performClick();
        User.onScreen(activity, "Like").performClick();
        // The display counts already include the user's own save and like, before any server
        // reply.
        assertEquals("saved=true liked=true 76 13", marks(status.get(), "displayCollect", "displayLike"));
        // Waits until the server's counts reach the same 76 and 13 the display showed.
        AppHost.run(() -> marks(status.get(), "serverCollect", "serverLike").equals("saved=true liked=true 76 13"));
        assertEquals("saved=true liked=true 76 13", marks(status.get(), "serverCollect", "serverLike"));
        // In Shorts, a save the server refuses (its token revoked) shows at once, then rolls back with a notice.
        User.back(activity);
        User.tab(activity, R.id.tab_shorts);
        ShortsScreens shorts = User.screen(activity, "shorts");
        AppHost.run(() -> shorts.playbackStatus().contains("vid=d1003 episode=1 playing=true"));
        User.press(activity, User.onScreen(activity, "Pause or resume preview"), 0.5f, 0.3f, 0, null);
        View save = User.onScreen(activity, "Save to My List");
        // The SDK's shared requester; swapping its token makes the server refuse the next request
        // without touching the network.
        DramaApiClient client = ShortPlayApi.instance.requester;
        // Kept so it can be restored after the refusal, letting later server reads succeed.
        String token = client.token;
        client.token = "revoked";
        save.performClick();
        // Optimistic state: saved, with collects up from 120 to 121 and likes unchanged at 300.
        assertEquals("saved=true liked=false 121 300", marks(shorts.playbackStatus(), "displayCollect", "displayLike"));
        // Ends once the rollback has cleared the saved mark.
        AppHost.run(() -> shorts.playbackStatus().contains("saved=false"));
        client.token = token;
        assertEquals("saved=false liked=false 120 300", marks(shorts.playbackStatus(), "displayCollect", "displayLike"));
        assertEquals("Couldn't sync. Your change was undone.", ShadowToast.getTextOfLatestToast());
        // Advances the app's clock by 2500 ms before reading the server counts, which must still
        // be 120 and 300 since the refused save never counted.
        User.clock(2500);
        assertEquals("saved=false liked=false 120 300", marks(shorts.playbackStatus(), "serverCollect", "serverLike"));
    }

    /** The saved and liked marks with the two counts named, as "saved=… liked=… collects likes". */
    private static String marks(String status, String collect, String like) {
        // A fixed order lets one string compare all four values at once.
        return "saved=" + User.value(status, "saved") + " liked=" + User.value(status, "liked") + " "
                + User.value(status, collect) + " " + User.value(status, like);
    }
}
