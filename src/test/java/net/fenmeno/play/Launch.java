package net.fenmeno.play;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the host's part only. `mvn -q test -Dtest=Launch -Duri=FILE_OR_URI [-Dscreen=edit|studio]`
 * opens the screen with ACTION_VIEW on the input, runs the main looper for a few seconds, prints
 * what the screen shows and saves a PNG of the window under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws Exception {
        String in = System.getProperty("uri", "");
        Uri uri = in.isEmpty() ? null : in.contains("://") ? Uri.parse(in) : Uri.fromFile(new File(in).getAbsoluteFile());
        String screen = System.getProperty("screen", "");
        Class<? extends Activity> cls = "edit".equals(screen) ? EditActivity.class
                : "studio".equals(screen) ? StudioActivity.class : PlayerActivity.class;
        // As a file manager would: the type is guessed from the name.
        Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(uri,
                uri == null ? null : java.net.URLConnection.guessContentTypeFromName(String.valueOf(uri.getLastPathSegment())));
        Activity a = Robolectric.buildActivity(cls, i).setup().get();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("== " + cls.getSimpleName() + (a.isFinishing() ? " (finished)" : ""));
        View root = a.getWindow().getDecorView();
        print(root);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File png = new File("target/launch.png");
            try (FileOutputStream out = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("window: " + png.getAbsolutePath());
        }
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("text: " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) print(((ViewGroup) v).getChildAt(k));
    }
}
