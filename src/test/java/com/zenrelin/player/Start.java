/*
 * Boots the app under Robolectric through the launch intent that the package manager reports for
 * the app's own package. It then lets the main looper run for about two seconds and prints the
 * visible text of the activity window, and of any dialog still showing, depth first. Last, it lays
 * the window out at 1080 by 1920, draws it into an ARGB bitmap and saves that as a PNG.
 */
package com.zenrelin.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its Robolectric host as a user's launcher would: App from the manifest, then the
 * launcher activity the manifest names. Prints what the screen shows and writes target/start.png.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The launcher activity is looked up by the class name in the launch component; asSubclass
        // throws ClassCastException at once if that class is no Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        // Twenty rounds of idling, each followed by a 100 ms sleep, give background work about two
        // seconds to post its results to the main thread before the screen is read.
        for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        View root = a.getWindow().getDecorView();
        System.out.println("== " + cls.getSimpleName() + " ==");
        print(root);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("== dialog ==");
            print(d.getWindow().getDecorView());
        }
        // The decor view is measured and laid out here with exact specs, so draw gets a fixed
        // 1080x1920 size whatever display the host reports.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File out = new File("target/start.png");
        try (FileOutputStream fos = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    private static void print(View v) {
        // A hidden or gone view cuts off its whole subtree, so text inside an invisible parent is
        // never printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Text made only of whitespace is skipped.
            if (t != null && t.toString().trim().length() > 0) System.out.println(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
