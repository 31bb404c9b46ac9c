/*
 * Launches whatever activity the manifest marks as launcher and reports its first screen. It
 * resolves the launch intent and then loads the activity class by name. It waits for the list to
 * show rows and prints the title, each visible row and the playback controls. It then draws the
 * window into a bitmap and saves it as a PNG.
 */
package com.ixdevo.kwessi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command: launches the manifest's launcher activity as Android does (create, start,
 * resume), prints what the screen shows and writes its picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {
    @Test
    public void launch() throws Exception {
        // Created before the activity so service binds made during setup are answered.
        ServiceRunner services = new ServiceRunner();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixdevo.kwessi");
        // The class comes from the intent's component, so the test follows whichever activity the
        // manifest marks as launcher.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        services.runUntil(() -> list.getChildCount() > 0);
        System.out.println("Title: " + activity.getTitle());
        // Only rows that are laid out are children, so a short window prints fewer rows than the
        // adapter holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + i + ": " + text(row, R.id.title) + " | " + text(row, R.id.description));
        }
        System.out.println("Controls: " + text(activity, R.id.track_title) + " " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total) + (activity.findViewById(R.id.play).isShown() ? " [play]" : "")
                + (activity.findViewById(R.id.pause).isShown() ? " [pause]" : ""));
        // Native graphics mode makes the draw produce real pixels; a decor view of zero width or
        // height would make createBitmap throw.
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the file fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    /**
     * Looks the id up in an activity or in a row view and casts the result to TextView.
     */
    private static CharSequence text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText();
    }
}
