/*
 * Loads image files into bitmaps no larger than a requested size and converts bitmaps for storage
 * or display. decodeScaledFile first reads only the file's dimensions, then decodes with a
 * power-of-two sample size derived from computeScaleFactor, and finishes with a fractional matrix
 * scale. loadOrientedBitmap builds on that decode and applies the EXIF rotation tag.
 * encodeToBase64 turns a bitmap into JPEG text, and scaleToFit resizes a bitmap into a box while
 * keeping its aspect ratio.
 */
package com.talvero.rmappsuite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Returns "" for null input; otherwise JPEG at quality 90, Base64 with the DEFAULT flag, which
     * breaks the output into lines.
     */
    public static String encodeToBase64(Bitmap image) {
        if (image == null) return "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] bImage = baos.toByteArray();
        String encImage = Base64.encodeToString(bImage, Base64.DEFAULT);
        bImage = null;
        baos = null;
        System.gc();
        return encImage;
    }

    /**
     * ScaleToFit.CENTER picks one uniform scale, the smaller of the two ratios, so the aspect
     * ratio is kept; e.g. 400x200 into 100x100 uses 0.25 and yields 100x50.
     */
    public Bitmap scaleToFit(Bitmap image, int width, int height) {
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()), new RectF(0, 0, width, height),
                Matrix.ScaleToFit.CENTER);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true);
    }

    /**
     * Only 90, 180 and 270 degree tags rotate the image. Every other tag, and any IOException
     * reading the tags, returns the decoded bitmap unchanged.
     */
    public Bitmap loadOrientedBitmap(String filename, int maxWidth, int maxHeight) {
        // Decoding happens before the EXIF read, so the IOException path still has a scaled bitmap
        // to return.
        Bitmap photoBitmap = decodeScaledFile(filename, maxWidth, maxHeight);
        try {
            ExifInterface exif = new ExifInterface(filename);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int pwidth = photoBitmap.getWidth();
            int pheight = photoBitmap.getHeight();

            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    return photoBitmap;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    return photoBitmap;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    // For 90 and 270 degrees createBitmap swaps the output width and height;
                    // pwidth and pheight describe the source region, not the result.
                    return Bitmap.createBitmap(photoBitmap, 0, 0, pwidth, pheight, matrix, true);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return photoBitmap;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    return Bitmap.createBitmap(photoBitmap, 0, 0, pwidth, pheight, matrix, true);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    return Bitmap.createBitmap(photoBitmap, 0, 0, pwidth, pheight, matrix, true);
                case ExifInterface.ORIENTATION_UNDEFINED:
                    return photoBitmap;
                default:
                    return photoBitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return photoBitmap;
        }
    }

    /**
     * Returns 1 when both sides fit, otherwise the smaller ratio so both sides fit, never above 1;
     * e.g. 4000x3000 into 1000x1000 gives min(1000/3000, 1000/4000) = 0.25.
     */
    public static float computeScaleFactor(BitmapFactory.Options opt, int Max_W, int Max_H) {
        float scale = 1f;
        final int height = opt.outHeight;
        final int width = opt.outWidth;
        if (height > Max_H || width > Max_W) {
            final float scaleH = (float) Max_H / (float) height;
            final float scaleW = (float) Max_W / (float) width;
            scale = scaleH < scaleW ? scaleH : scaleW;
        }
        return scale;
    }


    public static Bitmap decodeScaledFile(String path, final int maxWidth, final int maxHeight) {
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true; // Size on disk, not the bmp

        BitmapFactory.decodeFile(path, opt);
        int outH = opt.outHeight;
        int outW = opt.outWidth;
        int inSampleSize = 1;
        // Target width: when maxWidth exceeds the image width the original width is kept, even if
        // the height is over maxHeight; otherwise width times computeScaleFactor.
        int newW = maxWidth > outW ? outW : Math.round(computeScaleFactor(opt, maxWidth, maxHeight) * outW);
        // Halves while half the width still exceeds the target; e.g. 4000 wide, target 1000: 4000
        // to 2000 with sample 2, then 1000 > 1000 fails, so sample stays 2.
        while (outW / 2 > newW) {
            outW /= 2;
            outH /= 2;
            inSampleSize *= 2;
        }

        // Remaining fraction after sampling; in the example 1000 / 2000 = 0.5.
        final float scale = ((float) newW) / ((float) outW);

        opt.inJustDecodeBounds = false;
        opt.inDither = false;
        opt.inSampleSize = inSampleSize;
        // inScaled false stops density scaling, so the decoded size depends only on inSampleSize.
        opt.inScaled = false;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        final Bitmap photo = BitmapFactory.decodeFile(path, opt);

        final Matrix m = new Matrix();
        m.postScale(scale, scale);


        return Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), m, true);


    }

}
