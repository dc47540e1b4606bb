package com.calsavex.sticknfind.android;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the web service stand-in and runs the app in Robolectric as Android would, then saves a
 * PNG of the screen: mvn -B test-compile exec:java@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The port and run time come from the snf.port and snf.runMillis system properties,
        // defaulting to 8080 and 15000 ms.
        Host.startWebService(Integer.getInteger("snf.port", 8080));
        Host.givePhoneParts();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.startRequestedService();
        Host.runFor(Long.getLong("snf.runMillis", 15000));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Dialog windows are not part of the activity's view tree, so each showing one is drawn on
        // top separately.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                canvas.save();
                // Each dialog is centred on the screen. For example, a 1080x1920 screen and a
                // 900x600 dialog translate by (90, 660).
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        File png = new File("target/screens/main.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    public static void main(String[] args) {
        // The exit code is 0 only when the test passed, so a calling script can check the outcome.
        System.exit(JUnitCore.runClasses(AppLauncher.class).wasSuccessful() ? 0 : 1);
    }
}
