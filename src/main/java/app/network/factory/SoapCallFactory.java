/*
 * Constructs an AssignedToNotifier from the given arguments and returns whatever its
 * buildNotification call returns.
 */
package app.network.factory;

import app.common.ModuleType;

import app.network.AssignedToNotifier;

import android.content.Context;

public class SoapCallFactory {
    public static AssignedToNotifier create(Context context, String className, String jobType, ModuleType moduleType, String data) {
        return new AssignedToNotifier(context, className, jobType, moduleType, data)
                .buildNotification();
    }
}
