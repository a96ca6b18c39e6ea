package com.valnelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrolin.daram.bean.EpisodeData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** The rules between an episode and its stream: a resolved episode serves 30 s; a stale stream gets one reload; a failed one waits for a retry. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class EpisodeStreamTest {
    @Test
    public void episodesAreReusedFor30SecondsAndStreamsRetry() throws Exception {
        Device.install();
        MainActivity activity = User.launch();
        // Resolved once, episode 1 is served as it is until 30 s have passed, then resolved anew.
        EpisodeData first = episode(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29_900));
        assertSame(first, episode(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        EpisodeData again = episode(1);
        assertNotSame(first, again);
        assertEquals(first.playInfoUrl, again.playInfoUrl);
        // Its stream gone from the server (404), the player resolves the episode again once and plays.
        again.playInfoUrl = again.playInfoUrl.replace("3877001004011", "3877009999999");
        User.tapText(activity, "Second Chance Kitchen");
        PlayerScreens player = User.screen(activity, "player");
        AppHost.run(() -> player.playbackStatus().contains("episode=1 playing=true"));
        assertEquals(List.of("error code=2004", "playing"), playerLog("error", "playing"));
        // Without a connection the stream fails and shows its retry; a tap once connected plays.
        User.back(activity);
        SSLSocketFactory connected = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new Disconnected(connected));
        ShadowLog.clear();
        User.tapText(activity, "Second Chance Kitchen");
        AppHost.run(() -> !player.playbackStatus().contains("error=none"));
        assertTrue(player.playbackStatus(), player.playbackStatus().contains("episode=1 playing=false"));
        assertTrue(User.find(activity, "Playback failed (2001). Tap to retry.") != null);
        User.clock(2000);
        assertEquals(List.of("error code=2001"), playerLog("error", "playing"));
        HttpsURLConnection.setDefaultSSLSocketFactory(connected);
        User.press(activity, User.onScreen(activity, "Toggle player controls"), 0.5f, 0.3f, 0, null);
        AppHost.run(() -> player.playbackStatus().contains("episode=1 playing=true"));
        assertTrue(player.playbackStatus(), player.playbackStatus().contains("error=none"));
    }

    /** Episode n of d1004 as HuntContent.episode gives it, once it has. */
    private static EpisodeData episode(int n) throws InterruptedException {
        AtomicReference<EpisodeData> data = new AtomicReference<>();
        HuntContent.INSTANCE.episode("d1004", n, (play, episode, error) -> { data.set(episode); return kotlin.Unit.INSTANCE; });
        AppHost.run(() -> data.get() != null);
        return data.get();
    }

    /** OnlinePlayback's HUNT_QA lines that start with one of the words, without their details. */
    private static List<String> playerLog(String... words) {
        return ShadowLog.getLogsForTag("HUNT_QA").stream().map(l -> l.msg.replaceAll(" vid=.*", ""))
                .filter(m -> List.of(words).contains(m.split(" ")[0])).collect(Collectors.toList());
    }

    /** The device without a connection for the player's HTTPS (the SDK's own client keeps its own). */
    private static final class Disconnected extends SSLSocketFactory {
        private final SSLSocketFactory factory;
        Disconnected(SSLSocketFactory factory) { this.factory = factory; }
        @Override public String[] getDefaultCipherSuites() { return factory.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return factory.getSupportedCipherSuites(); }
        @Override public Socket createSocket(Socket s, String host, int port, boolean close) throws IOException { throw new ConnectException("offline"); }
        @Override public Socket createSocket(String host, int port) throws IOException { throw new ConnectException("offline"); }
        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { throw new ConnectException("offline"); }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException { throw new ConnectException("offline"); }
        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { throw new ConnectException("offline"); }
    }
}
