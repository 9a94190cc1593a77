package com.torvirex.selfiephotoeditor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.UUID;

public class ScanFile {
    private final Context context;

    public ScanFile(Context context) {
        this.context = context;
    }

    /**
     * Writes the bitmap as a JPEG to a new file in AppUtils.FOLDER_NAME, has the media scanner
     * index it and returns the file's absolute path, or null when it cannot be written.
     */
    public String saveImage(Bitmap bitmap) {
        String name = "IMG_" + UUID.randomUUID();
        new ResizeImage(context).saveImage(bitmap, name);
        File file = new File(AppUtils.FOLDER_NAME + name + ".jpg");
        if (!file.exists()) {
            return null;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        return file.getAbsolutePath();
    }

    /**
     * Deletes a file, or a folder with everything in it. A missing file is no error.
     */
    public void deleteRecursiveFile(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursiveFile(child);
            }
        }
        fileOrDirectory.delete();
    }
}
