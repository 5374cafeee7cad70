package com.sydaro.tktpms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (not a test): opens the app from its launcher under Robolectric, with the stand-in receiver
 * bonded and stored, waits for live readings, writes target/main-screen.png and prints the screen's texts.
 * Run: mvn test -Dtest=StartApp (add -Dprotocol=tk2 for a ProtocolTK2 receiver).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The -Dprotocol value "tk2" picks ProtocolTK2; any other value, or none, gives
        // ProtocolTK.
        AppHost host = new AppHost("tk2".equals(System.getProperty("protocol")) ? ProtocolTK2.class : ProtocolTK.class);
        Activity splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        Activity main = host.next(splash);
        host.receiver.startReadings(2000);
        // Waits up to 20000 ms until mService reports a connection and the first entry of
        // getTruck() holds a non-negative pressure. A negative pressure means no reading has
        // arrived yet.
        host.waitFor(() -> mService.isConnected() && mServiceWork.getTruck().get(0).getPressure() >= 0, 20000);
        // The condition is never true, so this only waits out the 3000 ms, giving later readings
        // time to reach the screen.
        host.waitFor(() -> false, 3000);
        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the w411dp-h731dp qualifier and native
        // graphics mode make that size non-zero and the drawing real.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + main.getClass().getSimpleName() + ", texts:");
        print(root);
        System.out.println("Screenshot: target/main-screen.png");
        host.receiver.stopReadings();
    }

    private static void print(View v) {
        // Only non-empty TextViews, including subclasses such as buttons, that are shown with
        // every ancestor visible are printed.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
