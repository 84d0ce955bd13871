package org.symetor.radioapp.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * The branding background in internal storage, and image downloads.
 */
public class FileHelper {

    private static final String BACKGROUND_FILE = "background.png";

    private Context context;

    public FileHelper(Context context) {
        this.context = context;
    }

    public File getIntertalBackgroundFile() {
        return new File(context.getFilesDir(), BACKGROUND_FILE);
    }

    /**
     * A null bitmap (a failed download) leaves the stored background as it is.
     */
    public void saveBackgroundToInternalStorage(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(getIntertalBackgroundFile());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            Log.w("FileHelper", "background not saved: " + e);
        }
    }

    /**
     * Downloads and decodes the image at url; a cache, when given, answers a URL it already holds
     * and keeps the new image. Returns null when the URL is empty, the download fails or the body
     * is no image.
     */
    public static Bitmap getImageBitmap(String url, HashMap<String, Bitmap> cache) {
        if (Utils.isEmptyString(url)) {
            return null;
        }
        if (cache != null && cache.containsKey(url)) {
            return cache.get(url);
        }
        Bitmap bitmap = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
            connection.disconnect();
        } catch (IOException e) {
            Log.w("FileHelper", url + ": " + e);
        }
        if (cache != null && bitmap != null) {
            cache.put(url, bitmap);
        }
        return bitmap;
    }

    /**
     * The image of the file turned by angle degrees, or null when the file does not decode.
     */
    public static BitmapDrawable getRotateDrawable(Context context, File file, float angle) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return new BitmapDrawable(context.getResources(), rotated);
    }
}
