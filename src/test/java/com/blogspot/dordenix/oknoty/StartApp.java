/*
 * Starts MainActivity in Robolectric on the page named by the "page" system property, saves a PNG
 * of the whole window under target and prints its path. The page index goes in as the
 * START_PAGE_IDX extra. The activity is driven through its lifecycle, the main looper runs for a
 * second, and then the decor view is drawn onto a bitmap.
 */
package com.blogspot.dordenix.oknoty;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.blogspot.dordenix.oknoty.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Start command, not a test (surefire's default patterns skip it): launches MainActivity in
 * Robolectric, optionally on page -Dpage=0..3, and writes a picture of the screen to
 * target/screen-PAGE.png.
 *
 *   mvn test -Dtest=StartApp -Dpage=1
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Without -Dpage the start page is 0, and a value that is not a number makes parseInt
        // throw.
        String page = System.getProperty("page", "0");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra(MainActivity.START_PAGE_IDX, Integer.parseInt(page));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Lets queued main-thread work, such as the page's fragment transaction, run before the
        // screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must exist there.
        File out = new File("target", "screen-" + page + ".png");
        FileOutputStream os = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
        System.out.println("Screen of page " + page + ": " + out.getAbsolutePath());
    }
}
