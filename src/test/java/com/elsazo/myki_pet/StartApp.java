/*
 * Launches MainActivity under Robolectric against a freshly started local server and saves what it
 * shows. The decor view is drawn into target/start/screen.png, and its visible texts go one per
 * line into texts.txt. The server URL is set as a system property and on Utils.baseUrl before the
 * activity is built, so the first requests already use it.
 */
package com.elsazo.myki_pet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsazo.myki_pet.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import standin.AppServer;

import static org.robolectric.Shadows.shadowOf;

/** The start: the stand-in server with its demo data, the app pointed at it, the launcher activity under Robolectric.
 *  Run only by `mvn -q test -Dtest=StartApp`; writes target/start/screen.png and target/start/texts.txt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start();
        System.setProperty("myki.baseUrl", server.baseUrl());
        Utils.baseUrl = server.baseUrl();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs pending posts and delivered replies before the screen is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        File dir = new File("target/start");
        dir.mkdirs();
        // The bitmap takes the laid-out size of the root; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"));
             PrintWriter texts = new PrintWriter(new File(dir, "texts.txt"), "UTF-8")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            writeTexts(root, texts);
        }
        server.stop();
    }

    private static void writeTexts(View view, PrintWriter out) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint. A null hint becomes "null" through
            // String.valueOf, and the next check drops it.
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            if (!shown.equals("null")) out.println(shown);
        }
        if (view instanceof ViewGroup) {
            // Depth-first walk, children in index order, so lines follow the view tree from top to
            // bottom.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) writeTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
