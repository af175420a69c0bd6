/*
 * Drives system_login_rm and the location picker under Robolectric against a BackEnd started for
 * each test, with URLOverride pointing the app at it. The static helpers are also used by other
 * tests. They wait for background answers by idling the main looper, open child screens from the
 * intents a parent queued, hand results back, type text, click by label and read toasts. login()
 * stores dbid, opens the screen and waits for the location button to show. Each test then types
 * credentials and checks the toast, the finish, or what the back end recorded.
 */
package com.talvero.rmappsuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.BackEnd;

/** The user login as the menu opens it, once the company account is known (dbid stored). */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

    private BackEnd backEnd;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        backEnd = BackEnd.start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("URLOverride", backEnd.url()).commit();
    }

    @After
    public void tearDown() {
        backEnd.stop();
    }

    /** Runs the main looper until done holds; the app's requests answer on a background thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1500 rounds, each with a 20 ms sleep, so about 30 seconds plus looper time
        // before the assert fails.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A last idle runs anything posted after the final check, and the assert then fails if
        // done never held.
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /** Lets the screens' requests finish: runs the main looper until no progress dialog shows. */
    static void settle() throws InterruptedException {
        // A request may start a frame later, so the screen must stay quiet for a few checks in a row.
        for (int i = 0, quiet = 0; i < 400; i++) {
            // Advances the main looper's clock by 20 ms, which also runs delayed posts that fall
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing progress dialog resets the count, and any other dialog counts as quiet.
            quiet = (dialog instanceof ProgressDialog) && dialog.isShowing() ? 0 : quiet + 1;
            // Five quiet checks in a row end the wait, and after 400 rounds the wait fails.
            if (quiet == 5) {
                return;
            }
            Thread.sleep(25);
        }
        fail("No answer from the back end");
    }

    /** The screen parent started last, started with parent's intent. */
    static <T extends Activity> T started(Activity parent, Class<T> screen) {
        Intent intent = shadowOf(parent).getNextStartedActivity();
        // Fails when the parent started a different screen from the one expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the finished child's result back to its parent. */
    static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        // The child's own intent is passed as the request intent.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int label) {
        ArrayList<View> views = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(views, a.getString(label), View.FIND_VIEWS_WITH_TEXT);
        // Only views with click listeners count. The first one is clicked, and performClick must
        // report a handled click.
        views.removeIf(v -> !v.hasOnClickListeners());
        assertTrue(views.get(0).performClick());
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Map<String, String> device(BackEnd backEnd, String username) {
        // Reads while holding the backEnd's lock, so this read is ordered with any other code
        // synchronized on it.
        synchronized (backEnd) {
            return backEnd.first("device", "username", username);
        }
    }

    private system_login_rm login() throws Exception {
        // The user login expects the company account's dbid to be stored already.
        prefs.edit().putString("dbid", "1001").commit();
        system_login_rm login = Robolectric.buildActivity(system_login_rm.class, new Intent()).setup().get();
        // Tests go on only after the location button becomes visible.
        waitFor(() -> login.findViewById(R.id.btnLoc).getVisibility() == View.VISIBLE);
        return login;
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        system_login_rm login = login();
        type(login, R.id.txtRMUsername, "jsmith");
        type(login, R.id.txtRMPassword, "guess");
        click(login, R.string.log_in);

        // The toast text is the message taken from the server's answer.
        waitFor(() -> "The user name or password is not valid.".equals(toast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyUsernameIsRefused() throws Exception {
        system_login_rm login = login();
        type(login, R.id.txtRMPassword, "field<work>1");
        click(login, R.string.log_in);

        ShadowLooper.idleMainLooper();
        // No request is made, so the toast is there after one idle.
        assertEquals("You must enter in a username before connecting to RMCapture.", toast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void chosenLocationShowsAndIsSentWithLaterRequests() throws Exception {
        system_login_rm login = login();
        type(login, R.id.txtRMUsername, "jsmith");
        click(login, R.string.choose_location);

        system_locations locations = started(login, system_locations.class);
        ListView list = locations.getListView();
        waitFor(() -> list.getAdapter() != null);
        shadowOf(list).populateItems();
        // Position 1 is the second location. It is shown as Harbor Office and later sent as
        // location 2.
        shadowOf(list).performItemClick(1);
        back(login, locations);
        assertEquals("Harbor Office", ((TextView) login.findViewById(R.id.txtLoc)).getText().toString());

        type(login, R.id.txtRMPassword, "field<work>1");
        click(login, R.string.log_in);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog lets the login go on and finish.
        waitFor(login::isFinishing);
        waitFor(() -> device(backEnd, "jsmith") != null);
        // The device record for jsmith carries location 2.
        assertEquals("2", device(backEnd, "jsmith").get("location"));
    }
}
