package com.velnenor.extras.liveware.extension.actioncamera.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Helpers to decode bitmaps at a reduced size and to encode them for the wear device.
 */
public final class BitmapUtils {

    /**
     * Prefix of the wear message that carries a picture preview.
     */
    private static final String PREVIEW_MESSAGE_PREFIX = "preview/display/";

    /**
     * Quality of the lossless encoding used by {@link #bitmapToByteArray(Bitmap)}; PNG ignores it.
     */
    private static final int PNG_QUALITY = 100;

    private BitmapUtils() {
    }

    /**
     * Builds the wear preview message of a JPEG picture.
     *
     * @param jpeg the JPEG data.
     * @return "preview/display/" followed by the Base64 form of the JPEG.
     */
    public static String encodeBitmap(byte[] jpeg) {
        return PREVIEW_MESSAGE_PREFIX + Base64.encodeToString(jpeg, Base64.DEFAULT);
    }

    /**
     * Builds the wear preview message of a bitmap, encoded as JPEG.
     *
     * @param bitmap the picture.
     * @param quality the JPEG quality, 0 to 100.
     * @return "preview/display/" followed by the Base64 form of the JPEG.
     */
    public static String encodeBitmap(Bitmap bitmap, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        return encodeBitmap(baos.toByteArray());
    }

    /**
     * Decodes an image file, sampled down to about the requested size.
     *
     * @param path the path of the image file.
     * @param reqWidth the requested width.
     * @param reqHeight the requested height.
     * @return the bitmap, or null if the file could not be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        // The first pass reads only the bounds to pick the sample size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes encoded image data, sampled down to about the requested size.
     *
     * @param data the encoded image.
     * @param reqWidth the requested width.
     * @param reqHeight the requested height.
     * @return the bitmap, or null if the data could not be decoded.
     */
    public static Bitmap decodeSampledBitmapFromArray(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Encodes a bitmap without loss, so that {@link BitmapFactory} decodes it back.
     *
     * @param bitmap the bitmap.
     * @return the PNG data.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, baos);
        return baos.toByteArray();
    }

    /**
     * Returns the largest power of two sample size that keeps both sides of the decoded image at
     * least as large as requested. For example, 1000x800 requested at 220x176 gives 4.
     *
     * @param options options holding the image's size (outWidth, outHeight).
     * @param reqWidth the requested width.
     * @param reqHeight the requested height.
     * @return the sample size, at least 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
