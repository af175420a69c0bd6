/*
 * Drives one upload notification through its states. The constructor sets up the channel and
 * builds the starting state, updateProgress rebuilds it for each item, and
 * showFinishedNotification or showPausedNotification builds a closing state. Each step makes a new
 * NotificationCompat builder and replaces the public notification field; none of them posts
 * anything, so the caller reads that field or the returned value and posts it. The planned counts
 * given to the constructor drive the overall progress text and the paused summary. Tapping any
 * state opens the same back stack: settings, then upload status.
 */
package app.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import app.inspection.model.PropertyItem;
import app.inspection.model.ScheduleEntry;
import app.inspection.model.UploadRecord;

import com.talvero.rmappsuite.IdGenerator;
import com.talvero.rmappsuite.InspectionDao;
import com.talvero.rmappsuite.IssueRepository;
import com.talvero.rmappsuite.R;
import com.talvero.rmappsuite.system_settings;
import com.talvero.rmappsuite.upload_status;

public class UploadNotifier {

    private Context context;
    public android.app.Notification notification;
    private NotificationManager notificationManager;

    /**
     * Planned totals for this upload, fixed at construction; itemCount sizes the overall bar and
     * titles, and the other two feed only the paused summary.
     */
    private int issueCount = 0;
    private int inspectionCount = 0;
    private int itemCount = 0;

    /**
     * Drawn once per instance from IdGenerator and exposed to the caller; it stays the same across
     * all states of this upload.
     */
    public int uploadId = IdGenerator.nextId();

    private NotificationCompat.Builder builder;

    private String channelId = "UploadItemsNotifications";
    /**
     * A channel the constructor deletes on Android 8.0+, leaving channelId as the only upload
     * channel.
     */
    private String oldChannelId = "UploadItemsNotification";

    /**
     * The channel is set up before showInitialNotification so the first builder already has a live
     * channel id.
     */
    public UploadNotifier(Context context, int issueCount, int inspectionCount, int itemCount) {
        this.context = context;

        this.issueCount = issueCount;
        this.inspectionCount = inspectionCount;
        this.itemCount = itemCount;

        // Replace the old upload channel with the current one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


            notificationManager.deleteNotificationChannel(oldChannelId);

            CharSequence name = context.getString(R.string.uploadNotificationName);
            String description = context.getString(R.string.uploadNotificationDescription);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            // Configure the notification channel.
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.RED);
            // The pattern is delay then vibrate: no wait, then 500 ms of vibration.
            mChannel.setVibrationPattern(new long[]{0, 500});

            notificationManager.createNotificationChannel(mChannel);
        }

        showInitialNotification();
    }

    //
    // Create the initial notification shown when an upload begins.
    private void showInitialNotification() {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Both layouts start at position 0, so the text reads "Uploading 1 of N items" before
        // anything is sent.
        RemoteViews views = createProgressViews(R.layout.upload_notification_layout_small_view, 0);
        RemoteViews expandedView = createProgressViews(R.layout.upload_notification_layout_large_view, 0);

        String currentItemtext = "Starting Upload";

        expandedView.setTextViewText(R.id.currentItemContent, currentItemtext);
        // The item bar starts empty with a max of itemCount; updateProgress later sets its max to
        // the per-item total.
        expandedView.setProgressBar(R.id.currentItemProgressBar, this.itemCount, 0, false);

        // Ongoing stops the user from swiping it away during the upload. On Android 8.0+ the sound
        // comes from the channel, not from setSound.
        builder = new NotificationCompat.Builder(this.context, channelId)
                .setSound(soundUri)
                .setSmallIcon(this.getSmallIconRes())
                .setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_launcher))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivities(this.context, 0, createContentIntents(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setContent(views);

        notification = builder.build();
        // The compat builder sets only the collapsed view, so the expanded layout is assigned
        // directly on the built Notification.
        notification.bigContentView = expandedView;

        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private int getSmallIconRes() {
        boolean isSDKAboveL = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;

        return isSDKAboveL ? R.drawable.logo_mobile : R.drawable.ic_launcher;
    }

    /**
     * position is the 0-based index of the item among all items and drives the overall bar;
     * current and total count the parts inside that item, such as images of an inspection.
     * entry.total is used as the record id for the lookups below.
     */
    public void updateProgress(ScheduleEntry entry, int position, int current, int total) {
        RemoteViews views = createProgressViews(R.layout.upload_notification_layout_small_view, position);
        RemoteViews expandedView = createProgressViews(R.layout.upload_notification_layout_large_view, position);
        String currentItemtext = "";

        // For any other schedule, currentItemContent is left unset and only the bars change.
        switch (entry.schedule) {
            case rmService:
                PropertyItem reading = IssueRepository.getIssueById(entry.total);

                // A missing issue, or one with number 0 or below, shows "New Issue". total 1
                // gives "item", anything else gives "items", including 0.
                currentItemtext = "Uploading Issue: "
                        + ((reading != null && reading.number > 0) ? reading.number : "New Issue")
                        + "\n" + current + " of " + total + " item" + (total > 1 ? "s" : "");
                expandedView.setTextViewText(R.id.currentItemContent, currentItemtext);
                break;

            case rmInspection:
                UploadRecord upload = InspectionDao.getInspectionById(entry.total);

                // A missing inspection record leaves the address blank instead of failing.
                currentItemtext = "Uploading Inspection: "
                        + ((upload != null) ? upload.address : "")
                        + "\n" + current + " of " + total + " image" + (total > 1 ? "s" : "");
                expandedView.setTextViewText(R.id.currentItemContent, currentItemtext);
                break;
        }

        //Increase by one due to starting at 0.
        int currentItem = current + 1;
        // Example: current 2 and total 3 draw 3 out of 4 on the item bar.
        int totalSize = total + 1;

        expandedView.setProgressBar(R.id.currentItemProgressBar, totalSize, currentItem, false);

        // No sound plus onlyAlertOnce keep each progress step from alerting again, while ongoing
        // stays on.
        builder = new NotificationCompat.Builder(this.context, channelId)
                .setSound((Uri)null)
                .setSmallIcon(this.getSmallIconRes())
                .setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_launcher))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivities(this.context, 0, createContentIntents(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setContent(views);

        notification = builder.build();
        notification.bigContentView = expandedView;
    }

    private RemoteViews createProgressViews(int notificationLayout, int currentItem) {
        //Build the overall progress views for the given layout
        RemoteViews views = new RemoteViews(context.getPackageName(), notificationLayout);

        // Example with itemCount 5 and currentItem 0: the text reads "Uploading 1 of 5 items" and
        // the overall bar shows 1 out of 6.
        String titleText = "PropertyMobile Uploading " + this.itemCount + " items";
        views.setTextViewText(R.id.notificationTitle, titleText);

        String text = "Uploading " + (currentItem + 1) + " of " + this.itemCount + " item" + (this.itemCount > 1 ? "s" : "");
        views.setTextViewText(R.id.overallContent, text);

        //Increase by one due to starting at 0.
        int current = currentItem + 1;
        int total = this.itemCount + 1;
        views.setProgressBar(R.id.overallProgressBar, total, current, false);

        return views;
    }

    /**
     * Counts of 1 or less print the singular, so successCount 0 gives "finished uploading 0 item".
     * A module's section appears only when it has a success or a failure, and it shows its success
     * count even when that is 0.
     */
    public Notification showFinishedNotification(int successCount, int inspectionsFailed, int serviceFailed, int inspectionSucces, int serviceSucces) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.upload_notification_layout_small_view);

        String titleText = "PropertyMobile finished uploading " + successCount + " item" + (successCount > 1 ? "s" : "");
        views.setTextViewText(R.id.notificationTitle, titleText);

        String text = "";
        if (inspectionSucces > 0 || inspectionsFailed > 0) {
            text = inspectionSucces + " Inspection" + (inspectionSucces > 1 ? "s" : "") + " uploaded successfully. ";
            if (inspectionsFailed > 0)
                text += "\n" + inspectionsFailed + " Inspection" + (inspectionsFailed > 1 ? "s" : "") + " failed to upload.";
        }
        if (serviceSucces > 0 || serviceFailed > 0) {
            // The service section is set apart by a blank line only when inspection text comes
            // before it.
            if(text.length() > 0)
                text += "\n\n";

            text += serviceSucces + " Service Issue" + (serviceSucces > 1 ? "s" : "") + " uploaded successfully. ";
            if (serviceFailed > 0)
                text += "\n" + serviceFailed + " Service Issue" + (serviceFailed > 1 ? "s" : "") + " failed to upload.";
        }

        views.setTextViewText(R.id.notificationTitle, titleText);
        views.setTextViewText(R.id.overallContent, text);
        // The finished state has no progress, so the overall bar is hidden and the summary text
        // takes its place.
        views.setViewVisibility(R.id.overallProgressBar, View.GONE);



        // Get the Uri of the default notification sound on the device
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Ongoing false plus auto-cancel let the user clear it by swiping or tapping.
        builder = new NotificationCompat.Builder(this.context, channelId)
                .setSound(soundUri)
                .setSmallIcon(this.getSmallIconRes())
                .setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_launcher))
                .setOngoing(false)
                .setContentIntent(PendingIntent.getActivities(this.context, 0, createContentIntents(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .setContent(views);

        notification = builder.build();


        return notification;
    }

    /**
     * A module with none planned has its text view hidden. Waiting is planned minus succeeded, so
     * failed items count as waiting too. Example: 5 inspections with 2 succeeded and 1 failed give
     * "2 of 5 Inspections Completed.", "3 Inspections Waiting to be Uploaded." and "1 Inspection
     * failed to upload."
     */
    public Notification showPausedNotification(int inspectionFailed, int serviceFailed, int inspectionSuccess, int serviceSuccess) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.upload_notification_layout_paused_view);


        String text = "";
        if (this.inspectionCount > 0) {
            // If inspections are planned but none has succeeded or failed yet, the view gets an
            // empty string instead of being hidden.
            if (inspectionSuccess > 0 || inspectionFailed > 0) {
                text = inspectionSuccess + " of " + this.inspectionCount + " Inspection" + (inspectionCount > 1 ? "s" : "") + " Completed. ";
                if (inspectionCount != inspectionSuccess)
                    text += "\n" + (inspectionCount - inspectionSuccess) + " Inspection" + ((inspectionCount - inspectionSuccess) > 1 ? "s" : "") + " Waiting to be Uploaded. ";
                if (inspectionFailed > 0)
                    text += "\n" + inspectionFailed + " Inspection" + (inspectionFailed > 1 ? "s" : "") + " failed to upload.";
            }

            views.setTextViewText(R.id.inspectionInformation, text);
        } else {
            views.setViewVisibility(R.id.inspectionInformation, View.GONE);
        }

        if(this.issueCount > 0) {
            // text is overwritten here rather than appended to, so the inspection wording never
            // reaches the issue view.
            text = serviceSuccess + " of " + this.issueCount + " Issue" + (this.issueCount > 1 ? "s" : "") + " Completed. ";
            if (this.issueCount != serviceSuccess)
                text += "\n" + (this.issueCount - serviceSuccess) + " Issue" + ((this.issueCount - serviceSuccess) > 1 ? "s" : "") + " Waiting to be Uploaded. ";
            if (serviceFailed > 0)
                text += "\n" + serviceFailed + " Issue" + (serviceFailed > 1 ? "s" : "") + " failed to upload.";

            views.setTextViewText(R.id.serviceIssueInformation, text);
        } else {
            views.setViewVisibility(R.id.serviceIssueInformation, View.GONE);
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        builder = new NotificationCompat.Builder(this.context, channelId)
                .setSound(soundUri)
                .setSmallIcon(this.getSmallIconRes())
                .setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_launcher))
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivities(this.context, 0, createContentIntents(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setContent(views);

        notification = builder.build();
        // The same view is used collapsed and expanded so the whole summary shows either way.
        notification.bigContentView = views;

        return notification;
    }

    /**
     * The intents never change, so every builder's request code 0 refreshes one shared
     * PendingIntent; Back from upload status leads to settings.
     */
    private Intent[] createContentIntents() {
        Intent menuIntent = new Intent(context, system_settings.class);
        menuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent uploadStatusIntent = new Intent(context, upload_status.class);
        uploadStatusIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return new Intent[] {menuIntent, uploadStatusIntent};
    }
}
