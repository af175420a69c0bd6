/*
 * Builds, but does not post, a notification telling the user something was assigned to them in the
 * service, inspection or another module. The constructor only stores its inputs. buildNotification
 * reads an optional module id, address and long description from the JSON payload, takes a fresh
 * id from IdGenerator, builds a back stack of activity intents that ends on that id, and picks one
 * of three builder variants by Android version. The result is left in the public notification
 * field; on any failure the field keeps its earlier value (null if never built) and the error is
 * only logged.
 */
package app.network;

import app.common.ModuleType;

import android.annotation.TargetApi;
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
import android.util.Log;

import app.util.JsonUtils;

import com.talvero.rmappsuite.IdGenerator;
import com.talvero.rmappsuite.R;
import com.talvero.rmappsuite.rminspection_detail;
import com.talvero.rmappsuite.rminspection_listing;
import com.talvero.rmappsuite.rmservice_detail;
import com.talvero.rmappsuite.rmservice_listing;
import com.talvero.rmappsuite.system_menu;

public class AssignedToNotifier {

    /**
     * Stays null until a buildNotification call reaches the build step; callers read it from here
     * after chaining.
     */
    public android.app.Notification notification;
    private Context context;
    /**
     * Used only on Android 8.0 and later; every notification from this class shares this channel,
     * so the user controls them as one.
     */
    private String channelId = "AssignedToNotification";
    private String title;
    private String text;
    /**
     * JSON payload whose ModuleID, Address and LongDescription keys are each optional and fall
     * back to 0 or an empty string.
     */
    private String data;
    private ModuleType moduleType;

    public AssignedToNotifier(Context context, String title, String text, ModuleType moduleType, String data) {
        this.context = context;
        this.title = title;
        this.text = text;
        this.moduleType = moduleType;
        this.data = data;
    }

    /**
     * Returns this so construction and building chain as new
     * AssignedToNotifier(...).buildNotification().notification.
     */
    public AssignedToNotifier buildNotification() {
        try {
            int moduleId = 0;
            String address = "";
            String longDesc = "";

            // The int cast needs the value to come back as an Integer; any other type throws a
            // ClassCastException that lands in the catch below, so no notification is built.
            if (JsonUtils.hasJsonKey(data, "ModuleID"))
                moduleId = (int)JsonUtils.getJsonValue(data, "ModuleID");
            if (JsonUtils.hasJsonKey(data, "Address"))
                address = (String)JsonUtils.getJsonValue(data, "Address");
            if (JsonUtils.hasJsonKey(data, "LongDescription"))
                longDesc = (String)JsonUtils.getJsonValue(data, "LongDescription");

            // createIntents writes this id into the last intent, and createBuilder reads it back
            // from there as the PendingIntent request code.
            int notificationId = IdGenerator.nextId();
            Intent[] intents = createIntents(moduleType, moduleId, notificationId);
            notification = createBuilder(title, text, address, longDesc, intents, moduleType).build();

        } catch (Exception ex) {
            // Every failure, such as a bad JSON value type or a missing resource, is only logged
            // here; the method still returns this.
            Log.d("MyGcmListenerService", "There was an error showing the notification: " + ex.getMessage());
        }
        return this;
    }

    /**
     * Each version-specific builder sets the title, text, icons, sound and tap target; this method
     * then adds the actions and the expanded text, which are the same on all versions.
     */
    private Notification.Builder createBuilder(String title, String text, String address, String longDesc, Intent[] intents, ModuleType moduleType) {
        // The notification id is the request code, so each notification keeps its own
        // PendingIntent and extras.
        int requestCode = intents[intents.length - 1].getIntExtra("NotificationID", 0);
        // getActivities starts the last intent on top and puts the earlier ones beneath it, so
        // Back from a detail screen returns to its listing.
        PendingIntent contentIntent = PendingIntent.getActivities(context, requestCode, intents, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The map PendingIntent is built even for a blank address, but it is attached below only
        // when the address has text.
        PendingIntent mapIntent = createMapIntent(address);

        Notification.Builder builder;

        // Android 8.0+ needs a channel, API 20 to 25 can set a group, and older versions get
        // neither.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Oreo Notification Channel
            builder = createChannelBuilder(title, text, moduleType, contentIntent, soundUri);

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                builder = createCompatBuilder(title, text, moduleType, contentIntent, soundUri);

            } else {
                builder = createLegacyBuilder(title, text, moduleType, contentIntent, soundUri);
            }
        }

        // A whitespace-only address such as "  " trims to length 0, so no Map It button is added.
        if (address.trim().length() > 0) {
            builder.addAction(R.drawable.ic_directions_black_24dp, "Map It", mapIntent);
        }

        // Open fires the same back stack as tapping the notification body.
        builder.addAction(R.drawable.ic_done_white_24dp, "Open", contentIntent);

        if (longDesc.trim().length() > 0) {
            // The expanded view shows the short text, a blank line, then the long description;
            // with no long description the plain one-line text stays.
            builder.setStyle(new Notification.BigTextStyle().bigText(text + "\r\n\r\n" + longDesc));
        }

        return builder;
    }

    private PendingIntent createMapIntent(String address) {
        // The 0,0 point with a q parameter asks the map app to search for the address; Uri.encode
        // turns "1 Main St" into 1%20Main%20St.
        Uri intentUri = Uri.parse("geo:0,0?q="+ Uri.encode(address) );
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
        mapIntent.setPackage("com.google.android.apps.maps"); //Force it to open with GMaps
        // Request code 0 is shared, but the geo URI is part of the intent's identity, so different
        // addresses give separate PendingIntents and the same address reuses one.
        PendingIntent mapContentIntent = PendingIntent.getActivity(context, 0, mapIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return mapContentIntent;
    }

    @TargetApi(20)
    private Notification.Builder createCompatBuilder(String title, String text, ModuleType moduleType, PendingIntent contentIntent, Uri soundUri) {
        // Used for API 20 to 25; the group key is the module name, so the system can bundle
        // notifications of one module together.
        Notification.Builder builder = new Notification.Builder(this.context)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setSmallIcon(getSmallIcon(moduleType))
                .setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_launcher))
                .setContentIntent(contentIntent)
                .setGroup(moduleType.toString());
        return builder;
    }

    @TargetApi(26)
    private Notification.Builder createChannelBuilder(String title, String text, ModuleType moduleType, PendingIntent contentIntent, Uri soundUri) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The importance only takes effect when the channel is first created; after that the
        // user's setting stands.
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel mChannel = new NotificationChannel(channelId, context.getString(R.string.AssignedToNotificationName), importance);
        // Configure the notification channel.
        mChannel.setDescription(context.getString(R.string.AssignedToNotificationDescription));
        mChannel.enableLights(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        mChannel.setLightColor(Color.RED);
        mChannel.enableVibration(true);

        // Creating a channel whose id already exists only updates its name and description, so
        // doing this for every notification keeps the user's changes to the channel.
        notificationManager.createNotificationChannel(mChannel);
        Notification.Builder mBuilder = new Notification.Builder(this.context, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setSmallIcon(getSmallIcon(moduleType))
                .setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_launcher))
                .setContentIntent(contentIntent)
                .setGroup(moduleType.toString());
        return mBuilder;
    }

    /**
     * Below API 20 there is no group support, so this matches the compat builder without setGroup.
     */
    private Notification.Builder createLegacyBuilder(String title, String text, ModuleType moduleType, PendingIntent contentIntent, Uri soundUri) {
        Notification.Builder builder = new Notification.Builder(this.context)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setSmallIcon(getSmallIcon(moduleType))
                .setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_launcher))
                .setContentIntent(contentIntent);

        return builder;
    }

    /**
     * In every branch the final intent carries NotificationID, which createBuilder reads back as
     * the request code, and the array is never empty.
     */
    private Intent[] createIntents(ModuleType moduleType, int moduleId, int notificationId) {
        Intent[] intents = null;
        Intent menuIntent = new Intent(context, system_menu.class);
        menuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        switch (moduleType) {
            case ServiceManager:
                Intent listingIntent = new Intent(context, rmservice_listing.class);
                listingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // A positive ModuleID, such as 42, gives the stack [listing, detail with ModuleID
                // 42]; with 0 or a negative id only the listing opens and it carries the
                // notification id.
                if (moduleId > 0) {
                    Intent detailIntent = new Intent(context, rmservice_detail.class);
                    detailIntent.putExtra("ModuleID", moduleId);
                    detailIntent.putExtra("NotificationID", notificationId);
                    // If a detail activity is already in the task, the activities above it are
                    // closed instead of a second copy being stacked on top.
                    detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intents = new Intent[]{listingIntent, detailIntent};
                } else {

                    listingIntent.putExtra("NotificationID", notificationId);

                    intents = new Intent[]{listingIntent};
                }

                break;

            case Inspections:
                Intent inspectionsListingIntent = new Intent(context, rminspection_listing.class);
                inspectionsListingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (moduleId > 0) {
                    Intent inspectionsDetailIntent = new Intent(context, rminspection_detail.class);
                    inspectionsDetailIntent.putExtra("ModuleID", moduleId);
                    inspectionsDetailIntent.putExtra("NotificationID", notificationId);
                    inspectionsDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intents = new Intent[]{inspectionsListingIntent, inspectionsDetailIntent};
                } else {
                    inspectionsListingIntent.putExtra("NotificationID", notificationId);

                    intents = new Intent[]{inspectionsListingIntent};
                }

                break;

            // Any other module opens only the system menu; menuIntent is created up front but used
            // only here.
            default:
                menuIntent.putExtra("NotificationID", notificationId);
                intents = new Intent[]{menuIntent};
        }

        return intents;
    }

    /**
     * From Lollipop the small icon is a per-module drawable; older versions use the launcher icon.
     */
    private int getSmallIcon(ModuleType moduleType) {
        boolean isSDKAboveL = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;

        return isSDKAboveL ? switchModuleIcon(moduleType) : R.drawable.ic_launcher;
    }

    private int switchModuleIcon(ModuleType moduleType) {
        int icon;
        // Modules other than ServiceManager and Inspections share the general logo.
        switch(moduleType) {
            case ServiceManager:
                icon = R.drawable.servicesicon;
                break;
            case Inspections:
                icon = R.drawable.inspection_icon;
                break;
            default:
                icon = R.drawable.logo_mobile;
                break;
        }

        return icon;
    }
}
