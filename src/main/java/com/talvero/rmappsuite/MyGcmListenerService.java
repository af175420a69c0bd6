/*
 * Receives push messages and posts a system notification for each one. onMessageReceived reads the
 * subject, module, body and metadata fields, maps the module text to a ModuleType and prefixes the
 * subject. sendNotification then shows the notification held by the object SoapCallFactory.create
 * returns.
 */
package com.talvero.rmappsuite;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.common.ModuleType;
import app.network.AssignedToNotifier;
import app.network.factory.SoapCallFactory;

public class MyGcmListenerService extends com.google.android.gms.gcm.GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
	    @Override
    public void onMessageReceived(String from, Bundle data) {
	        String subject = data.getString("Subject");
	        String moduleText = data.getString("Module");
	        String message = data.getString("Body");
	        // MetaData falls back to an empty string when absent; the other fields come back null.
	        String metaDataIds = data.getString("MetaData", "");
        Log.d(TAG, "From: " + from);
	        Log.d(TAG, "Message: " + message);

        ModuleType module = toModuleType(moduleText);
        subject = "rmAppSuite - " + subject;
	        sendNotification(subject, message, module, metaDataIds);
	    }

	    private ModuleType toModuleType(String value)
	    {
	    	// A missing or non-numeric module makes parseInt throw, so no notification is shown;
	    	// numbers other than the two known module values map to NotSet.
	    	int intValue = Integer.parseInt(value);
	    	return intValue == ModuleType.ServiceManager.getValue() 
	    			? ModuleType.ServiceManager 
	    			: intValue == ModuleType.Inspections.getValue()
	    			? ModuleType.Inspections
	    			: ModuleType.NotSet;
	    }
    /**
    * Builds a notification for the received message and shows it.
    */
	    private void sendNotification(String subject, String message, ModuleType module, String metaDataIds) {
	    	AssignedToNotifier notifier = SoapCallFactory.create(this,
	    			subject, message, module, metaDataIds);
	    	
	    	int notificationId = IdGenerator.nextId();
	    	NotificationManager mNotificationManager = (NotificationManager) this
	    			.getSystemService(Context.NOTIFICATION_SERVICE);

	    	// notify() replaces any shown notification with the same id, so the id from
	    	// IdGenerator decides whether this one adds or replaces.
	    	mNotificationManager.notify(notificationId,
	    			notifier.notification);
	    }	
	}
