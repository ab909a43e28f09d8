package com.galsario.aluma.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ToolsImage {
    private static final int S_IMG_TRESH = 3; // mb
    private static final int M_IMG_TRESH = 15;
    private static final int L_IMG_TRESH = 30;

    /**
     * Compresses original image according to its size before uploading it
     * @param originalBitmap - the image to be compressed
     * @return a byte[] obeying to the compression rules
     */
    public static byte[] compressForUpload(Bitmap originalBitmap) {
        // getByteCount is the uncompressed in-memory size, not a file size. Integer division
        // floors it: a 1080×1920 ARGB_8888 bitmap is 8,294,400 bytes, which gives 7 MB and quality
        // 70.
        int imgByteCount = originalBitmap.getByteCount();
        int imgMBCount = imgByteCount / (1024 * 1024) ;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The tiers are under 3 MB at 100, 3–14 at 70, 15–29 at 50, and 30 or more at 20. Output
        // is always JPEG, so any alpha is lost.
        if (imgMBCount < S_IMG_TRESH) {
            // compress quality 100
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        } else if (imgMBCount < M_IMG_TRESH) {
            // compress quality 70
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        } else if (imgMBCount < L_IMG_TRESH) {
            // compress quality 50
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        } else {
            // compress quality 20
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
        }
        return baos.toByteArray();
    }

}
