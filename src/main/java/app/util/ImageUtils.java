/*
 * Loads, scales, rotates and JPEG-encodes images picked from the device. loadBitmap first asks
 * MediaStore for a file path and, when there is one, loads through BitmapUtils with a 1632-pixel
 * bound; otherwise it decodes the content stream. compressBytes decodes raw bytes and hands them
 * to compressBitmap, which scales down, rotates and returns JPEG bytes, or null after a toast on
 * an IOException.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import com.talvero.rmappsuite.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    private static final int MAX_IMAGE_DIMENSION = 1632;

    public static Bitmap loadBitmap(Activity activity, Uri selectedImage){
        Bitmap srcBitmap = null;
        // A null or empty path sends the load to the content stream below instead.
        String imagePath = getRealPathFromUri(activity, selectedImage);
        // With a file path the image goes through BitmapUtils with the size bound; otherwise it is
        // decoded from the content resolver stream at full size.
        if (imagePath != null && imagePath.length() > 0) // local image
        {
            BitmapUtils il = new BitmapUtils();
            srcBitmap = il.loadOrientedBitmap(imagePath, MAX_IMAGE_DIMENSION, MAX_IMAGE_DIMENSION);
        } else {
            String mimeType = activity.getApplicationContext().getContentResolver().getType(selectedImage);

            Cursor returnCursor =
                    activity.getContentResolver().query(selectedImage, null, null, null, null);
            if (returnCursor != null) {
                returnCursor.close();
            }

            // Try-with-resources closes the stream; decodeStream returns null for data it cannot
            // decode, and a missing file shows a toast and returns null.
            try (InputStream inputStream = activity.getContentResolver().openInputStream(selectedImage)) {
                srcBitmap = BitmapFactory.decodeStream(inputStream);
            } catch (FileNotFoundException e) {
                String msg = "There was an error pulling the image from your device: " + e.toString();
                ToastUtils.showToast(activity,  msg);
            } catch (IOException e) {
                // Closing the stream failed; the decoded bitmap is still returned.
            }
        }
        return srcBitmap;
    }

    public static String getRealPathFromUri(Activity activity, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            // Asks only for the DATA column, which holds a file path when the provider has one.
            cursor = activity.getContentResolver().query(contentUri,  proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // No such column or no rows gives null; the finally block closes the cursor on every
            // path.
            if (column_index < 0 || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static byte[] compressBytes(Context context, byte[] imageBytes, int degrees) {
        // Bytes that do not decode give a null bitmap, which compressBitmap cannot handle.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        byte[] imageData = compressBitmap(context, bitmap, degrees);
        return imageData;
    }

    public static byte[] compressBitmap(Context context, Bitmap bitmap, int degrees) {
        byte[] imageData = null;
        try {
            //Scale image down so that neither side exceeds MAX_IMAGE_DIMENSION
            //Determine scale accurately
            Matrix m = new Matrix();

            if ((bitmap.getWidth() > MAX_IMAGE_DIMENSION || bitmap.getHeight() > MAX_IMAGE_DIMENSION))  // image dimensions are larger than 1632 pixels
            {
                float wScale = ((float) MAX_IMAGE_DIMENSION) / bitmap.getWidth();
                float hScale = ((float) MAX_IMAGE_DIMENSION) / bitmap.getHeight();
                // The smaller ratio is used for both axes so the longer side lands on 1632 and the
                // aspect ratio is kept: 3264x2448 gives 0.5 and 0.667, so both become 0.5 and the
                // result is 1632x1224.
                if (wScale < hScale) {
                    hScale = wScale;
                } else {
                    wScale = hScale;
                }
                m.setScale(wScale, hScale);
            }

            // Within the bound the matrix stays identity and the bitmap keeps its size; the filter
            // flag smooths scaled pixels.
            Bitmap newbitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), m, true);

            Matrix rotationMatrix = new Matrix();
            // Rotation runs after scaling, so its cost is on the smaller bitmap.
            rotationMatrix.postRotate(degrees);
            newbitmap = Bitmap.createBitmap(newbitmap, 0, 0,
                    newbitmap.getWidth(), newbitmap.getHeight(), rotationMatrix, true);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 100 keeps the most detail and gives the largest JPEG.
            newbitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            // Recycling must come after compress; only this final bitmap is freed, and the
            // caller's bitmap is left to the caller.
            newbitmap.recycle();

            imageData = stream.toByteArray();
            stream.close();
        } catch (IOException ex) {
            ToastUtils.showToast(context, "There as an error processing the image: " + ex.getMessage());
            return null;
        }
        return imageData;
    }
}
