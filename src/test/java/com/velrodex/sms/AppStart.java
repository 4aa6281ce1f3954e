/*
 * show builds the activity named by each launch intent, idles the main looper, and walks the view
 * tree through collectTexts. It then measures, lays out and draws the root into a bitmap; a
 * failure while drawing only prints its reason.
 */
package com.velrodex.sms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start: the application class from the manifest, then the launcher, twice (a first run and a later
 * one), and what each run shows: its visible texts, and a PNG in target/start/ when native graphics work here.
 * Not one of the tests (its name does not end in Test): run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Each call to AppStartTest.launch yields the intent of the screen a start would open; the
        // second call sees the state the first run left behind.
        show("first run", AppStartTest.launch());
        show("later run", AppStartTest.launch());
    }

    private static void show(String run, Intent next) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Half a second of looper time lets posted and delayed work, such as fragment commits,
        // settle before the texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== " + run + ": " + activity.getClass().getSimpleName() + "\n" + texts);
        File dir = new File("target/start");
        dir.mkdirs();
        try {
            // Exact specs force the 1280 by 800 size whatever the layout asks for.
            root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1280, 800);
            Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, run.replace(' ', '-') + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + png.getPath());
        } catch (Throwable t) {
            System.out.println("   no picture: " + t);
        }
    }

    private static void collectTexts(View v, StringBuilder out) {
        // Hidden views and their whole subtrees are skipped, so only what the screen shows is
        // listed.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) {
                out.append("   [").append(v.getClass().getSimpleName()).append("] ").append(t.getText()).append('\n');
            } else if (t.getHint() != null && t.getHint().length() > 0) {
                out.append("   [").append(v.getClass().getSimpleName()).append("] (").append(t.getHint()).append(")\n");
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
