/*
 * Drives the launcher's menu activity under Robolectric against a local back end, covering
 * first-start login, licence refusal, a Settings password change, account reset in three server
 * outcomes, cache clearing across recreation, and push notifications. Each test gets a fresh back
 * end in setUp and stops it in tearDown. Results are read from the default shared preferences the
 * activities write. Most tests begin with signedIn, which seeds a login and waits for the menu's
 * first server answer before anything is clicked. Navigation, typing and waiting come from
 * LoginScreensTest's static helpers.
 */
package com.talvero.rmappsuite;

import static com.talvero.rmappsuite.LoginScreensTest.back;
import static com.talvero.rmappsuite.LoginScreensTest.click;
import static com.talvero.rmappsuite.LoginScreensTest.started;
import static com.talvero.rmappsuite.LoginScreensTest.toast;
import static com.talvero.rmappsuite.LoginScreensTest.type;
import static com.talvero.rmappsuite.LoginScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.common.RmType;
import app.common.TaskStatus;
import app.inspection.model.ScheduleEntry;
import server.BackEnd;

/** The menu as the launcher starts it: first start, licence gate, Settings, reset, push. */
@RunWith(RobolectricTestRunner.class)
public class SystemMenuTest {

    private BackEnd backEnd;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Started on the fixed port rather than a free one, since the app's built-in address has
        // to find it.
        backEnd = BackEnd.start(BackEnd.PORT);   // IsLocal goes to R.string.URL, whatever URLOverride says
        // This is the same store the activities read and write, so tests seed it before building a
        // screen and assert on it afterwards.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Stopping here frees the fixed port, so the next setUp can start on it again.
        backEnd.stop();
    }

    /**
     * Gives the back end's record of the device registered for that username; the tests treat null
     * as no registration.
     */
    private Map<String, String> device(String username) {
        return LoginScreensTest.device(backEnd, username);
    }

    private system_menu signedIn(String password) throws Exception {
        // commit writes synchronously, so the values are in place before the menu's onCreate reads
        // them.
        prefs.edit().putString("dbid", "1001").putString("username", "jsmith").putString("password", password).commit();
        system_menu menu = Robolectric.buildActivity(system_menu.class).setup().get();
        // The menu answers its startup licence check with this toast for the seeded account, so
        // seeing it means that first exchange has finished.
        waitFor(() -> toast() != null && toast().contains("No license is available for this device."));
        return menu;
    }

    /** Opens Settings from the menu, once its first request has answered. */
    private static system_settings openSettings(system_menu menu) throws Exception {
        click(menu, R.string.settings_menu);
        system_settings settings = started(menu, system_settings.class);
        // The restore-database button becoming visible is the signal this helper waits on for
        // Settings' first answer.
        waitFor(() -> settings.findViewById(R.id.btnRestoreDatababse).getVisibility() == View.VISIBLE);
        return settings;
    }

    private static void confirmReset(system_settings settings) throws Exception {
        click(settings, R.string.reset_credentials);
        // Reset asks for confirmation in an AlertDialog, and pressing its positive button starts
        // the reset.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void firstStartLeadsThroughCompanyAndUserLoginBackToTheMenu() throws Exception {
        // Nothing is seeded in preferences, so the menu sends the user to the company login screen
        // first.
        system_menu menu = Robolectric.buildActivity(system_menu.class).setup().get();
        system_login_rm login = started(menu, system_login_rm.class);
        system_login_ad account = started(login, system_login_ad.class);
        type(account, R.id.txtADUsername, "maple");
        type(account, R.id.txtADPassword, "maple&co1");
        click(account, R.string.log_in);
        // The account screen must finish before back hands its result to the login screen that
        // started it.
        waitFor(account::isFinishing);
        back(login, account);

        // The user fields are filled only after the location button shows, once the company login
        // has come back.
        waitFor(() -> login.findViewById(R.id.btnLoc).getVisibility() == View.VISIBLE);
        type(login, R.id.txtRMUsername, "jsmith");
        type(login, R.id.txtRMPassword, "field<work>1");
        click(login, R.string.log_in);
        waitFor(login::isFinishing);
        back(menu, login);

        // A single joined assertion shows all three stored values at once when it fails.
        assertEquals("1001 SQL01 jsmith", prefs.getString("dbid", "") + " " + prefs.getString("dbserver", "") + " " + prefs.getString("username", ""));
        // The menu queues the registration service, and the test runs its intent by hand, then
        // waits until the server's token for the user matches tokenOnServer.
        Intent registration = shadowOf(menu).getNextStartedService();
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        waitFor(() -> device("jsmith") != null && prefs.getString("tokenOnServer", "").equals(device("jsmith").get("token")));
    }

    @Test
    public void licenceRefusalKeepsServiceInspectionAndPaymentsClosed() throws Exception {
        system_menu menu = signedIn("field<work>1");
        click(menu, R.string.rmservice_menu);
        // Service and inspection each answer a refused licence with a dialog rather than a new
        // screen, which the null check below confirms.
        assertEquals("You do not have access to use rmService. Please contact your administrator", dialogText());
        menu.findViewById(R.id.lblrmInspectionText).performClick();
        assertEquals("You do not have access to use rmInspection. Please contact your administrator", dialogText());
        assertNull(shadowOf(menu).getNextStartedActivity());

        // Payments does start its listing screen, and that screen finishes during create and shows
        // the refusal as a toast once the main looper runs.
        menu.findViewById(R.id.lblrmPaymentText).performClick();
        Intent payments = shadowOf(menu).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(rmpayment_listing.class, payments).create().get().isFinishing());
        ShadowLooper.idleMainLooper();
        assertEquals("You do not have access to use rmPayment. Please contact your administrator", toast());
    }

    private static String dialogText() {
        // The dialog's custom view is a TextView, and its text is the refusal message.
        return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
    }

    @Test
    public void settingsSavesAChangedPassword() throws Exception {
        // The stored password differs from the one the back end accepts, so Settings opens with an
        // out-of-date login to correct.
        system_menu menu = signedIn("old password");
        system_settings settings = openSettings(menu);

        type(settings, R.id.txtRMPassword, "field<work>1");
        click(settings, R.string.verify_login);
        waitFor(settings::isFinishing);
        assertEquals("Login Successful", toast());
        // The verified password replaces the old one in preferences.
        assertEquals("field<work>1", prefs.getString("password", ""));
    }

    @Test
    public void resetClearsTheAccountAndLeadsBackToLogin() throws Exception {
        system_menu menu = signedIn("field<work>1");
        // Registering the token first gives the reset a server-side device record to remove.
        new DeviceRegistration(menu).registerToken();
        waitFor(() -> device("jsmith") != null);
        system_settings settings = openSettings(menu);

        confirmReset(settings);
        waitFor(settings::isFinishing);
        // A successful reset removes the device record and clears both username and dbid, and
        // going back makes the menu start the login screen.
        assertNull(device("jsmith"));
        assertEquals("", prefs.getString("username", "") + prefs.getString("dbid", ""));
        back(menu, settings);
        assertEquals(system_login_rm.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetWithTheServerDownKeepsTheAccount() throws Exception {
        system_menu menu = signedIn("field<work>1");
        system_settings settings = openSettings(menu);
        // The server is stopped after Settings has loaded, and the toast is cleared so that the
        // wait below reacts only to something the reset raises.
        backEnd.stop();
        ShadowToast.reset();

        confirmReset(settings);
        // Waiting for either outcome keeps the test from hanging, and the username must still be
        // there.
        waitFor(() -> settings.isFinishing() || toast() != null);
        assertEquals("jsmith", prefs.getString("username", ""));
    }

    @Test
    public void resetGoesAheadWhenTheServerRefusesTheStoredLogin() throws Exception {
        // The stored password is one the server refuses, and the reset must still clear the
        // account.
        system_menu menu = signedIn("an old password");
        system_settings settings = openSettings(menu);

        confirmReset(settings);
        waitFor(settings::isFinishing);
        assertEquals("", prefs.getString("username", ""));
    }

    @Test
    public void clearCacheConfirmedAfterRecreationKeepsTheAccountAndEmptiesTheQueue() throws Exception {
        // Preferences are seeded without opening the menu, and one upload with Error status is
        // queued.
        prefs.edit().putString("dbid", "1001").putString("username", "jsmith").putString("password", "field<work>1").commit();
        ScheduleEntry upload = new ScheduleEntry();
        upload.schedule = RmType.rmService;
        upload.address = TaskStatus.Error;
        UploadRepository.saveUpload(upload);
        ActivityController<system_settings> settings = Robolectric.buildActivity(system_settings.class).setup();
        waitFor(() -> settings.get().findViewById(R.id.btnRestoreDatababse).getVisibility() == View.VISIBLE);

        click(settings.get(), R.string.clear_cache);
        // Recreating between the click and the confirmation checks that the dialog comes back on
        // the new instance, reached through its alertDialog field.
        settings.recreate();
        settings.get().alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LoginScreensTest.settle();
        // Clearing the cache empties the upload queue but keeps the login.
        assertEquals("jsmith 0", prefs.getString("username", "") + " " + UploadRepository.getAllUploads().size());
    }

    @Test
    public void deliveredAssignmentPostsItsNotification() throws Exception {
        // The extras are set as a push message carries them: Module picks the kind and MetaData
        // gives ModuleID 42.
        Intent message = new Intent().putExtra("from", "/topics/global").putExtra("Subject", "Issue 42 assigned")
                .putExtra("Module", "1").putExtra("Body", "Leak under the sink").putExtra("MetaData", "{\"ModuleID\":42}");
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("rmAppSuite - Issue 42 assigned", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("AssignedToNotification", notification.getChannelId());
        // The content intent holds a stack of saved intents, and the second opens the service
        // detail screen with ModuleID 42.
        Intent detail = shadowOf(notification.contentIntent).getSavedIntents()[1];
        assertEquals(rmservice_detail.class.getName() + " 42", detail.getComponent().getClassName() + " " + detail.getIntExtra("ModuleID", 0));
    }
}
