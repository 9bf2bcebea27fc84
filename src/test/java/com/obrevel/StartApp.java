/*
 * Runs the app once for a person rather than checking it: it points the app at a config server
 * that is already running, opens MainActivity through startMain and waits for the script list,
 * then draws the whole window into a bitmap and writes it as target/start.png. Native graphics
 * mode is what makes the drawing produce real pixels.
 */
package com.obrevel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obrevel.activity.MainActivity;
import com.obrevel.runtime.APPHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test (mvn test leaves it out): does the host's part for the app. TestApp
 * mounts external storage; this points the app at the config server the README starts
 * (-Dpaipan.configs overrides it), launches MainActivity as Android does, lets the main looper
 * run until the script list has loaded, and saves the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The paipan.configs property wins when set; no ConfigServer is made here, so a server
        // must already answer at this address.
        APPHttp.URL_CONFIGS = System.getProperty("paipan.configs", "http://127.0.0.1:8765/configs");
        MainActivity main = AppTestBase.startMain();
        View window = main.getWindow().getDecorView();
        // Uses the window's size after the layout that setup in startMain performed.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // FileOutputStream throws if the target folder does not exist; a Maven build normally
        // creates it.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started: the window is in target/start.png");
    }
}
