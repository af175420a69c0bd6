/*
 * Turns a broadcast about upload progress into a system notification. It reads counts and a paused
 * flag from the intent extras. It then builds an UploadNotifier through PollingCallFactory from
 * the pending issue and inspection counts and the upload size. Finally it posts either a paused or
 * a finished notification under the id given in the extras.
 */
package broadcast_receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.network.UploadNotifier;
import app.network.factory.PollingCallFactory;

public class UploadNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any missing extra reads as 0 (or false for IsPaused), so an intent without
        // NotificationID posts under id 0.
        int notificationId = intent.getIntExtra("NotificationID", 0);
        int issueToUpload = intent.getIntExtra("issueToUpload", 0);
        int inspectionsToUpload = intent.getIntExtra("inspectionsToUpload", 0);
        int uploadSize = intent.getIntExtra("uploadSize", 0);
        int inspectionsErrors = intent.getIntExtra("InspectionsErrors", 0);
        int issuesErrors = intent.getIntExtra("IssuesErrors", 0);
        int inspectionsUploaded = intent.getIntExtra("InspectionsUploaded", 0);
        int issuesUploaded = intent.getIntExtra("IssuesUploaded", 0);
        Boolean isPaused = intent.getBooleanExtra("IsPaused", false);
        int totalItemsUploaded = intent.getIntExtra("TotalItemsUploaded", 0);
        UploadNotifier uploadNotifier = PollingCallFactory.create(context, issueToUpload, inspectionsToUpload, uploadSize);
        // Posting under an id already in use replaces that notification, so the paused and
        // finished states update one entry in place.
        if (isPaused) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, uploadNotifier.showPausedNotification(inspectionsErrors, issuesErrors, inspectionsUploaded, issuesUploaded));
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Only the finished variant receives totalItemsUploaded; the paused variant gets just
            // the error and uploaded counts.
            notificationManager.notify(notificationId, uploadNotifier.showFinishedNotification(totalItemsUploaded, inspectionsErrors, issuesErrors, inspectionsUploaded, issuesUploaded));
        }
    }
}
