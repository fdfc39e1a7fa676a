/*
 * Static helpers for screens: setting the keep-screen-on window flag from the preference, building
 * a progress dialog in code, and decoding image bytes into a bitmap no larger than a given side.
 */
package com.talvito.news.us;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UIUtils {

    /**
     * Keeps the screen on while the activity shows, as the keep-screen-on setting says.
     */
    public static void setKeepScreenOn(Activity activity) {
        if (NewsApplication.getInstance().isKeepScreenOn(activity)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * A dialog that cannot be cancelled, with a spinner beside the message.
     */
    public static AlertDialog createProgressDialog(Context context, int messageId) {
        // 16 dp converted to pixels, used for both the outer padding and the gap after the
        // spinner.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView message = new TextView(context);
        message.setText(messageId);
        message.setPadding(padding, 0, 0, 0);
        layout.addView(message);
        // Not cancelable, so neither back nor an outside touch dismisses it; the caller must
        // dismiss it.
        return new AlertDialog.Builder(context).setView(layout).setCancelable(false).create();
    }

    /**
     * Decodes the image so that neither side is longer than maxSize; null when the bytes are no
     * image.
     */
    public static Bitmap fixBitmap(byte[] data, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds, only the size is read and no pixels are allocated; bytes that
        // are no image leave outWidth and outHeight at -1.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Doubles the power-of-two sample size while one more halving would still leave the long
        // side at least maxSize. For example, 1000 px with maxSize 144: 500 and 250 pass, 125
        // fails, so the sample size is 4 and the decode gives about 250 px.
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }
        // New options are needed because the old ones still have inJustDecodeBounds set, which
        // would return no bitmap.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }
        // Finishes the exact size while keeping the aspect ratio. In the example, 144/250 = 0.576,
        // giving 144 px on the long side.
        float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Images already within maxSize are not enlarged. Math.max(1, …) stops a very thin image
        // from getting a side of 0.
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }
}
