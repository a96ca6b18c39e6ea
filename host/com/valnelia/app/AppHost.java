package com.valnelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app's start, not a test: Robolectric hosts the app as a device would, with the content
 * server's replacement started by HostRunner. It launches MainActivity, lets the launch screen
 * finish and the catalogue load, shows the tab named by -Dtab (Discover, Shorts, My List or My),
 * writes a screenshot to -Dscreenshot (target/screenshot.png) and prints HuntContent.status().
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class AppHost {
    @Test
    public void start() throws Exception {
        Device.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.findViewById(R.id.root);
        run(() -> HuntContent.INSTANCE.getReady() && !HuntContent.INSTANCE.getLoading() && root.findViewById(R.id.home_shell).isShown());
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        String tab = System.getProperty("tab", "Discover");
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            if (navigation.getMenu().getItem(i).getTitle().toString().equals(tab)) {
                navigation.setSelectedItemId(navigation.getMenu().getItem(i).getItemId());
            }
        }
        long settle = System.currentTimeMillis() + 3000;
        run(() -> System.currentTimeMillis() > settle);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        String file = System.getProperty("screenshot", "target/screenshot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + file);
        System.out.println("HuntContent " + HuntContent.INSTANCE.status());
    }

    /** Lets the main looper's clock and the background threads run until the condition holds (60 s at most). */
    static void run(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
