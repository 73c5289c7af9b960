// Stand-in for the Aviary photo editor SDK's editor screen (FeatherActivity). It has no editing tools:
// it shows the image (the intent's data) with Cancel and OK. Cancel or Back answers RESULT_CANCELED.
// OK writes the image unchanged to the "output" file URI in "output-format" at "output-quality", records
// the session "output-hires-session-id" (FeatherContentProvider) and answers RESULT_OK with the output
// URI, the session id and "bitmap-changed" (OK stands for an applied edit). The API key, tool list and
// maturity it is given are not used.
package com.aviary.android.feather;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aviary.android.feather.library.providers.FeatherContentProvider.SessionsDbColumns;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FeatherActivity extends Activity {
    private Bitmap image;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            image = BitmapFactory.decodeStream(in);
        } catch (final IOException e) {
            image = null;
        }
        if (image == null) {
            finish();
            return;
        }
        final ImageView preview = new ImageView(this);
        preview.setImageBitmap(image);
        final Button cancel = newButton(android.R.id.button2, android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        final Button ok = newButton(android.R.id.button1, android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                save();
            }
        });
        final LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancel);
        buttons.addView(ok);
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(buttons);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private Button newButton(final int id, final int text) {
        final Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        return button;
    }

    private void save() {
        final Intent request = getIntent();
        final Uri output = request.getParcelableExtra("output");
        final String format = request.getStringExtra("output-format");
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            image.compress(format == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(format),
                    request.getIntExtra("output-quality", 90), out);
        } catch (final IOException e) {
            finish();
            return;
        }
        final String session = request.getStringExtra("output-hires-session-id");
        final Intent result = new Intent();
        result.setData(output);
        if (session != null) {
            final ContentValues values = new ContentValues();
            values.put(SessionsDbColumns.FILE_NAME, request.getData().toString());
            getContentResolver().insert(SessionsDbColumns.getContentUri(this, session), values);
            result.putExtra("output-hires-session-id", session);
        }
        result.putExtra("bitmap-changed", true);
        setResult(RESULT_OK, result);
        finish();
    }
}
