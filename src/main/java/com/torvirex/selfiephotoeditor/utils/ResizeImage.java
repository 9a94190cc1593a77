package com.torvirex.selfiephotoeditor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ResizeImage {
    /**
     * Files are read and written by path, so the context is not kept.
     */
    public ResizeImage(Context context) {
    }

    /**
     * Decodes the image file scaled to the given width, keeping its aspect. The bounds are read
     * first, so a large file is sampled down while decoding. Null when the file cannot be read.
     */
    public Bitmap getBitmap(String path, int width) {
        if (!new File(path).canRead()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            return null;
        }
        int height = Math.round((float) decoded.getHeight() * width / decoded.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    /**
     * Writes the bitmap as a JPEG to AppUtils.FOLDER_NAME + name + ".jpg", creating the folder.
     */
    public void saveImage(Bitmap bitmap, String name) {
        File folder = new File(AppUtils.FOLDER_NAME);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the bitmap turned clockwise by the given degrees; 0 returns the same bitmap.
     */
    public Bitmap rotateImage(Bitmap source, int degrees) {
        if (degrees == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static Bitmap convertToMutable(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
