/*
 * Shows toasts by posting them to the context's main looper, so callers on any thread can use it;
 * the short form uses LENGTH_SHORT.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastUtils {
    public static void showToast(final Context context, final String message) {
        showToastWithDuration(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToastWithDuration(final Context context, final String message, final int duration) {
        Runnable showToast = new Runnable() {

            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        };
        // A new Handler on the main looper per call; the toast appears after this method returns,
        // not during it.
        postOnHandler(showToast, new Handler(context.getMainLooper()));
    }

    private static void postOnHandler(Runnable task, Handler handler) {
        handler.post(task);
    }
}
