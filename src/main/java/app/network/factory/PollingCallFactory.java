/*
 * Builds an UploadNotifier from a context, job type, upload number and batch count, passing every
 * argument through unchanged.
 */
package app.network.factory;

import android.content.Context;

import app.network.UploadNotifier;

public class PollingCallFactory {
    public static UploadNotifier create(Context context, int jobType, int currentUploadNumber, int currentBatchCount) {
        return new UploadNotifier(context, jobType, currentUploadNumber, currentBatchCount);
    }
}
