/*
 * Lets the finger draw on an image file. onCreate decodes the path in image_path_original into a
 * mutable ARGB_8888 copy and shows a done button above a DoodleView. DoodleView draws that bitmap
 * scaled to fit and paints each stroke straight into it, so the bitmap itself holds the edits.
 * save writes it as JPEG at quality 90 to image_path_after_crop and finishes, setting RESULT_OK
 * only if the write succeeded.
 */
package com.zennomex.baselibrary.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zennomex.baselibrary.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the picture of image_path_original, lets the finger draw on it, and on done saves the
 * result to image_path_after_crop and returns RESULT_OK.
 */
public class DoodleActivity extends Activity {
    /**
     * Mutable bitmap that strokes are drawn into and that save writes out.
     */
    private Bitmap picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap original = BitmapFactory.decodeFile(getIntent().getStringExtra("image_path_original"));
        // A file that cannot be decoded ends the activity without setting a result, which leaves
        // RESULT_CANCELED.
        if (original == null) {
            finish();
            return;
        }
        // A Canvas can draw only into a mutable bitmap, and the decoded one may not be mutable,
        // hence the copy.
        picture = original.copy(Bitmap.Config.ARGB_8888, true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button done = new Button(this);
        done.setText(R.string.base_done);
        done.setOnClickListener(v -> save());
        root.addView(done);
        root.addView(new DoodleView(this), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private void save() {
        try (FileOutputStream out = new FileOutputStream(getIntent().getStringExtra("image_path_after_crop"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            setResult(RESULT_OK);
        } catch (IOException e) {
            // After a failed write the activity still finishes, but without RESULT_OK.
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Shows the picture fitted into the view and draws each stroke into the picture itself.
     */
    private class DoodleView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path stroke = new Path();
        /**
         * The view is built after onCreate sets picture, so this canvas wraps that bitmap.
         */
        private final Canvas pictureCanvas = new Canvas(picture);
        private final RectF shown = new RectF();

        DoodleView(Context context) {
            super(context);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is 1% of the picture width but at least 4 pixels: 1000 px wide gives 10,
            // 200 px wide gives 4.
            paint.setStrokeWidth(Math.max(4, picture.getWidth() / 100f));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Fits by the smaller ratio and anchors at the top left: a 1080×1600 view and a
            // 2160×2160 picture give min(0.5, 0.74) = 0.5, so the picture is shown at 1080×1080.
            float scale = Math.min((float) getWidth() / picture.getWidth(), (float) getHeight() / picture.getHeight());
            shown.set(0, 0, picture.getWidth() * scale, picture.getHeight() * scale);
            canvas.drawBitmap(picture, null, shown, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // shown stays zero-sized until the first onDraw, so touches before then are ignored
            // instead of dividing by zero.
            if (shown.width() == 0) {
                return false;
            }
            // Inverts the display scale to map view coordinates to picture pixels; with the
            // picture shown at half size the factor is 2, so a touch at (100, 50) lands on (200,
            // 100).
            float scale = picture.getWidth() / shown.width();
            float x = event.getX() * scale;
            float y = event.getY() * scale;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Each touch-down starts a new path; each later event extends it and draws the
                // whole path so far into the picture, then invalidate repaints the view.
                stroke.reset();
                stroke.moveTo(x, y);
            } else {
                stroke.lineTo(x, y);
                pictureCanvas.drawPath(stroke, paint);
                invalidate();
            }
            return true;
        }
    }
}
