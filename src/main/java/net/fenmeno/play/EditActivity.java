package net.fenmeno.play;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

/** The subject cut-out editor: opens the video PlayerActivity hands it. */
public class EditActivity extends Activity {
    private Uri uri;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        uri = getIntent().getData();
        if (uri == null) { Toast.makeText(this, "No video to edit.", Toast.LENGTH_LONG).show(); finish(); return; }
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(Ui.BG);
        col.addView(Ui.text(this, "Edit · " + uri.getLastPathSegment(), 18, Ui.INK));
        setContentView(col);
    }
}
