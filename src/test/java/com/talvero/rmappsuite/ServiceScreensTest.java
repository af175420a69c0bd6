/*
 * Drives the service issue screens under Robolectric against a BackEnd started for each test, with
 * the login and service licence already in the default shared preferences. Most tests open the
 * list and either narrow it through the search box and the filter and sort spinners, or tap an
 * issue's row and build its detail screen from the intent the tap started. Pickers and filter
 * screens are answered by hand with receiveResult. When a test needs the cached lookups, the
 * preload service the list starts is run directly. A shadow geocoder gives fixed coordinates so
 * the map test can place pins.
 */
package com.talvero.rmappsuite;

import static com.talvero.rmappsuite.LoginScreensTest.settle;
import static com.talvero.rmappsuite.LoginScreensTest.waitFor;
import static com.talvero.rmappsuite.RmCaptureTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.util.ItemListHolder;
import server.BackEnd;

/** Service issues: the list, its search, filter, sort and map, and an issue's detail, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceScreensTest {

    private BackEnd backEnd;

    @Before
    public void setUp() throws Exception {
        backEnd = BackEnd.start(0);
        // What login and a granted licence leave in the preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("URLOverride", backEnd.url()).putString("dbid", "1001").putString("username", "jsmith")
                .putString("password", "field<work>1").putString("rmService", "1").commit();
    }

    @After
    public void tearDown() {
        backEnd.stop();
    }

    /** The headers of the issue rows the list shows. */
    private static List<String> issues(rmservice_listing listing) {
        ListView list = listing.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView header = row.findViewById(R.id.txtLblHeader);
            // Rows with no header view are left out, so a position in this list is not the same as
            // an adapter position.
            if (header != null) {
                rows.add(header.getText().toString());
            }
        }
        return rows;
    }

    /** Picks the item at the position in the open spinner dialog. */
    private static void pick(int position) {
        // Idles first so the spinner's dialog is up before its list is read.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        // Then 100 ms of main-looper time runs what the choice posted, including delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Clicks the view showing the text. */
    private static void click(Activity a, String text) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only the first view whose text contains the given text, ignoring case, is clicked.
        found.get(0).performClick();
        settle();
    }

    /** Answers the picker the screen opened last with the chosen id and name. */
    private static void choose(Activity a, int id, String name) {
        // Takes the last activity started for a result, which has to be the picker the preceding
        // click opened.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // ID goes back as an int and Value as the shown name, for example 2 with "In Progress".
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("ID", id).putExtra("Value", name));
    }

    /** Taps the issue's row in the list and opens the detail screen with the intent the tap gives. */
    private static rmservice_detail openIssue(rmservice_listing listing, String header) throws InterruptedException {
        ListView list = listing.findViewById(android.R.id.list);
        // The tapped adapter position is the header's index among header rows plus one.
        View row = list.getAdapter().getView(issues(listing).indexOf(header) + 1, null, list);
        // A down followed by an up two pixels apart goes through the row's own touch handling, as
        // a finger would, rather than the list's item click.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 10, 0));
        settle();
        // The detail screen is built from the intent the tap started for a result, so it carries
        // the systemID extra that tests read later.
        rmservice_detail detail = Robolectric.buildActivity(rmservice_detail.class, shadowOf(listing).getNextStartedActivityForResult().intent).setup().get();
        settle();
        return detail;
    }

    private rmservice_listing openList() throws InterruptedException {
        rmservice_listing listing = Robolectric.buildActivity(rmservice_listing.class).setup().get();
        settle();
        return listing;
    }

    @Test
    public void listLoadsTheOpenIssues() throws Exception {
        // Four issues load: 501, 502, 503 and 505.
        assertEquals(List.of("501 - Leaking kitchen faucet", "502 - Hallway light out", "503 - Dishwasher not draining", "505 - Gutter cleaning"),
                issues(openList()));
    }

    @Test
    public void searchTextAndASavedFilterNarrowTheList() throws Exception {
        rmservice_listing listing = openList();
        ((TextView) listing.findViewById(R.id.txtSearch)).setText("light");
        // The clock moves 600 ms for the search to run; only the issue with "light" in it is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(List.of("502 - Hallway light out"), issues(listing));
        ((TextView) listing.findViewById(R.id.txtSearch)).setText("");
        // Clearing the search also needs the clock moved before the filter step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        listing.findViewById(R.id.btnFilter).performClick();
        // Filter choice 1 opens the filter screen for a new filter.
        pick(1);
        Intent toFilter = shadowOf(listing).getNextStartedActivityForResult().intent;
        rmservice_filter filter = Robolectric.buildActivity(rmservice_filter.class, toFilter).setup().get();
        ((TextView) filter.findViewById(R.id.txtName)).setText("Plumbing");
        filter.findViewById(R.id.btnCategory).performClick();
        settle();
        Intent toPicker = shadowOf(filter).getNextStartedActivityForResult().intent;
        // The category picker's answer, id 1 Plumbing, goes straight to the filter screen.
        shadowOf(filter).receiveResult(toPicker, Activity.RESULT_OK, new Intent().putExtra("ID", 1).putExtra("Value", "Plumbing"));
        filter.saveFilter(null);

        shadowOf(listing).receiveResult(toFilter, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        settle();
        assertEquals("Filter: Plumbing", text(listing, R.id.btnFilter));
        // The saved Plumbing filter leaves only issue 501.
        assertEquals(List.of("501 - Leaking kitchen faucet"), issues(listing));
    }

    @Test
    public void customFilterReopensWithItsValues() throws Exception {
        rmservice_listing listing = openList();
        listing.findViewById(R.id.btnFilter).performClick();
        pick(1);
        Intent toFilter = shadowOf(listing).getNextStartedActivityForResult().intent;
        rmservice_filter filter = Robolectric.buildActivity(rmservice_filter.class, toFilter).setup().get();
        ((TextView) filter.findViewById(R.id.txtSearch)).setText("leak");
        // Leaving with Back instead of saving still returns the criteria, and the list shows the
        // filter as Custom.
        click(filter, filter.getString(R.string.back));
        shadowOf(listing).receiveResult(toFilter, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        settle();
        assertEquals("Filter: Custom", text(listing, R.id.btnFilter));

        listing.findViewById(R.id.btnFilter).performClick();
        // Choice 3 reopens the custom filter, and the new filter screen gets the earlier search
        // text back.
        pick(3);
        filter = Robolectric.buildActivity(rmservice_filter.class, shadowOf(listing).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("leak", text(filter, R.id.txtSearch));
    }

    @Test
    public void sortByName() throws Exception {
        rmservice_listing listing = openList();
        listing.findViewById(R.id.btnSort).performClick();
        // Choice 3 sorts by name, so the order goes by the text after the number: Dishwasher,
        // Gutter, Hallway, Leaking.
        pick(3);
        assertEquals("Sort: Name", text(listing, R.id.btnSort));
        assertEquals(List.of("503 - Dishwasher not draining", "505 - Gutter cleaning", "502 - Hallway light out", "501 - Leaking kitchen faucet"),
                issues(listing));
    }

    /** The device's geocoder: places the seeded streets. */
    @Implements(Geocoder.class)
    public static class ShadowStreetGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address address = new Address(Locale.US);
            // Any name starting with "14 Maple Court" gets one point and every other name another;
            // one address is returned whatever maxResults is.
            address.setLatitude(name.startsWith("14 Maple Court") ? 39.78 : 44.80);
            address.setLongitude(name.startsWith("14 Maple Court") ? -89.65 : -68.77);
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = ShadowStreetGeocoder.class)
    public void mapShowsAPinPerLocatedIssueAndAPinOpensItsPage() throws Exception {
        rmservice_listing listing = openList();
        // The map opens before location is granted.
        listing.findViewById(R.id.btnMap).performClick();
        // Location is granted at the prompt, after the map became ready.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is handed to the screen by calling its permission callback directly, since no
        // prompt is answered under Robolectric.
        listing.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        ViewGroup map = (ViewGroup) listing.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The map fragment's view is expected to hold one child per pin, and three are awaited.
        waitFor(() -> map.getChildCount() == 3);

        for (int i = 0; i < map.getChildCount(); i++) {
            // Pins are found by content description, which starts with the issue's street address.
            if (map.getChildAt(i).getContentDescription().toString().startsWith("9 Harbor Road")) {
                map.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, listing.findViewById(R.id.layoutMapDetail).getVisibility());
        assertEquals("Issue 503: Dishwasher not draining", text(listing, R.id.txtMapHeader));
        // Only one issue is at that address, so the page count reads 1 of 1.
        assertEquals("1 of 1", text(listing, R.id.txtPageCount));
    }

    @Test
    public void editedIssueIsKeptQueuedAndUploaded() throws Exception {
        rmservice_listing listing = openList();
        // The preload the list started keeps the lookups and the parts & labour catalogue.
        Intent preload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // create and startCommand run the service on the test thread; its work is awaited through
        // the repository.
        Robolectric.buildService(intent_services.rmServicePreloadItems.class, preload).create().startCommand(0, 1);
        // Three parts and labour items must be in the catalogue before the issue opens.
        waitFor(() -> IssueRepository.getPlItems().size() == 3);
        rmservice_detail detail = openIssue(listing, "501 - Leaking kitchen faucet");
        ((TextView) detail.findViewById(R.id.txtTitle)).setText("Leaking faucet, kitchen");
        // Status and priority each open a picker, answered with ids 2 and 4, which the back end
        // later stores as statusID and priorityID.
        detail.findViewById(R.id.btnStatus).performClick();
        settle();
        choose(detail, 2, "In Progress");
        detail.findViewById(R.id.btnPriority).performClick();
        settle();
        choose(detail, 4, "Emergency");
        detail.findViewById(R.id.btnDue).performClick();
        Dialog due = ShadowDialog.getLatestDialog();
        // date_plus is tapped once and the dialog confirmed. The due date shows as 3/9/2024 but is
        // kept and sent as 2024/03/09 00:00:00.
        due.findViewById(R.id.date_plus).performClick();
        due.findViewById(R.id.btn_yes).performClick();
        assertEquals("3/9/2024", text(detail, R.id.btnDue));

        detail.findViewById(R.id.btnLinks).performClick();
        // With the links tab shown, Add opens the links screen; picking row 1 and handing its
        // result back leaves four link rows.
        detail.findViewById(R.id.btnAdd).performClick();
        Intent toLinks = shadowOf(detail).getNextStartedActivityForResult().intent;
        rmservice_links links = Robolectric.buildActivity(rmservice_links.class, toLinks).setup().get();
        settle();
        links.getListView().performItemClick(null, 1, 1);
        shadowOf(detail).receiveResult(toLinks, shadowOf(links).getResultCode(), shadowOf(links).getResultIntent());
        LinearLayout items = detail.findViewById(R.id.layoutItems);
        assertEquals(4, items.getChildCount());

        detail.findViewById(R.id.btnHist).performClick();
        // Add on the history tab puts an empty note row into the same layoutItems. The loop fills
        // only rows whose notes are empty, so existing notes stay as they were.
        detail.findViewById(R.id.btnAdd).performClick();
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView notes = items.getChildAt(i).findViewById(R.id.txtNotes);
            if (notes.getText().length() == 0) {
                notes.setText("Replaced the cartridge");
            }
        }
        detail.findViewById(R.id.btnPL).performClick();
        detail.findViewById(R.id.btnAdd).performClick();
        // Row 1's item button picks catalogue entry 2. The back end then gets the catalogue's
        // description, price and cost, not the name the picker showed.
        items.getChildAt(1).findViewById(R.id.btnItem).performClick();
        choose(detail, 2, "Labor hour");
        detail.findViewById(R.id.btnDetail).performClick();
        // The parts totals are hidden once the detail tab is back.
        assertEquals(View.GONE, detail.findViewById(R.id.PLTotals).getVisibility());
        click(detail, detail.getString(R.string.save));

        // Saving asks the list to reload through the reload extra and queues the issue for upload
        // with the New status.
        assertEquals(1, shadowOf(detail).getResultIntent().getIntExtra("reload", 0));
        int systemId = detail.getIntent().getIntExtra("systemID", 0);
        assertEquals(app.common.TaskStatus.New, UploadRepository.findUpload(systemId, app.common.RmType.rmService).address);
        app.inspection.model.PropertyItem kept = IssueRepository.getIssueById(systemId);
        // The kept PropertyItem holds the title in displayName, the status in phone, the priority
        // in endDate and the due date in city.
        assertEquals("Leaking faucet, kitchen In Progress Emergency 2024/03/09 00:00:00", kept.displayName + " " + kept.phone + " " + kept.endDate + " " + kept.city);

        // What the background upload sends for it reaches the back end.
        CompletableFuture<String> answer = new CompletableFuture<>();
        // The upload is run directly, with the detail screen passed for both constructor
        // arguments; the listener completes the future with the server's message.
        RmWebService upload = new RmWebService(detail, detail);
        upload.setResultListener((code, message) -> answer.complete(message));
        upload.submitIssue(systemId);
        assertEquals("IssueSubmitWithSignatureUpdated", answer.get(20, TimeUnit.SECONDS));
        Map<String, String> issue = backEnd.first("issue", "id", "501");
        assertEquals("Leaking faucet, kitchen 2 4 2024/03/09 00:00:00", issue.get("title") + " " + issue.get("statusID") + " " + issue.get("priorityID") + " " + issue.get("dueDate"));
        // All four links reach the back end.
        assertEquals(4, backEnd.find("issueLink", "issueID", "501").size());
        // The new note is the second issueNote row for the issue.
        assertEquals("Replaced the cartridge", backEnd.find("issueNote", "issueID", "501").get(1).get("regarding"));
        Map<String, String> part = backEnd.find("issuePL", "issueID", "501").get(1);
        assertEquals("2 Technician labor 1.0 65.0 40.0", part.get("itemID") + " " + part.get("description") + " " + part.get("quantity") + " " + part.get("price") + " " + part.get("cost"));
    }

    @Test
    public void checkInThenCheckOutAddsHours() throws Exception {
        // RMVersion 12 is set and location granted before the screen opens, for the check-in path.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("RMVersion", "12").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        rmservice_detail detail = openIssue(openList(), "501 - Leaking kitchen faucet");
        assertEquals("1.5", text(detail, R.id.txtHours));
        detail.findViewById(R.id.btnCheckIn).performClick();
        settle();
        assertEquals("Check Out", text(detail, R.id.btnCheckIn));
        // Check-in is recorded on the server right away.
        assertEquals("true", backEnd.first("issue", "id", "501").get("CurrentlyCheckedIn"));

        // A 50 ms pause gives the check-out some elapsed time.
        Thread.sleep(50);
        detail.findViewById(R.id.btnCheckIn).performClick();
        settle();
        waitFor(() -> !text(detail, R.id.txtHours).equals("1.5"));
        double hours = Double.parseDouble(text(detail, R.id.txtHours));
        // 50 ms is about 0.000014 hours, so the total rises above 1.5 but stays under 1.51.
        assertTrue(hours > 1.5 && hours < 1.51);
        assertEquals("Check In", text(detail, R.id.btnCheckIn));
    }

    @Test
    public void requiredUserFieldLeftEmptyIsRefused() throws Exception {
        rmservice_detail detail = openIssue(openList(), "503 - Dishwasher not draining");
        ((TextView) detail.findViewById(R.id.txtResolution)).setText("Cleared the drain hose");
        click(detail, detail.getString(R.string.save));
        assertEquals("Required UDF Permit number is missing a value. Please set a value before saving.",
                ((TextView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).getText().toString());
        assertFalse(detail.isFinishing());
        assertNull(UploadRepository.findUpload(detail.getIntent().getIntExtra("systemID", 0), app.common.RmType.rmService));
    }

    @Test
    public void fieldWithABlankFirstChoiceKeepsItsChoicesWhenShownAgain() throws Exception {
        rmservice_detail detail = openIssue(openList(), "502 - Hallway light out");
        detail.findViewById(R.id.btnUDF).performClick();
        ShadowLooper.idleMainLooper();
        // Child 3 of the user field rows holds the spinner; position 1 is chosen and the tab is
        // shown again, which rebuilds the rows.
        Spinner finish = ((ViewGroup) detail.findViewById(R.id.layoutItems)).getChildAt(3).findViewById(R.id.spnUDF);
        finish.setSelection(1);
        ShadowLooper.idleMainLooper();
        detail.findViewById(R.id.btnUDF).performClick();
        finish = ((ViewGroup) detail.findViewById(R.id.layoutItems)).getChildAt(3).findViewById(R.id.spnUDF);
        // The rebuilt spinner still offers three choices and keeps Paint selected.
        assertEquals("3 Paint", finish.getAdapter().getCount() + " " + finish.getSelectedItem());
    }

    @Test
    public void offlineSwitchAfterAFailedLoadAsksToConfirm() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("allowToMakeListsAvailableOffline", "1").commit();
        // Offline lists are allowed and the back end is down before the list opens, so the list
        // load fails and turning the switch on asks for confirmation.
        backEnd.stop();
        rmservice_listing listing = openList();
        listing.findViewById(R.id.swMakeAvailableOffline).performClick();
        assertEquals(listing.getString(R.string.turnOnOfflineModePrompt), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void offlineTheCachedListStillOpens() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("allowToMakeListsAvailableOffline", "1").commit();
        rmservice_listing listing = openList();
        // The switch is turned on and confirmed, which starts the preload; the preload is then run
        // by hand.
        listing.findViewById(R.id.swMakeAvailableOffline).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Robolectric.buildService(intent_services.rmServicePreloadItems.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        // Four priority levels are cached before the list is closed.
        waitFor(() -> new IssueRepository().getLevels().size() == 4);
        listing.finish();

        backEnd.stop();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and the back end stopped, the next list opens from the cache, and
        // its filter button shows the cache label.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        listing = openList();
        assertEquals("Filter: " + listing.getString(R.string.label_cache_for_offline), text(listing, R.id.btnFilter));
        assertEquals(List.of("501 - Leaking kitchen faucet", "502 - Hallway light out", "503 - Dishwasher not draining", "505 - Gutter cleaning"),
                issues(listing));
        // The priorities the preload kept are offered for the cached issue.
        rmservice_detail detail = openIssue(listing, "501 - Leaking kitchen faucet");
        detail.findViewById(R.id.btnPriority).performClick();
        List<String> priorities = new ArrayList<>();
        // The priority button starts the combo picker with its items in the comboSearchWrapper
        // extra; their names come from the preload's cache, in alphabetical order.
        for (ComboSearchItem item : ((ItemListHolder) shadowOf(detail).getNextStartedActivityForResult().intent.getSerializableExtra("comboSearchWrapper")).getItems()) {
            priorities.add(item.itemName);
        }
        assertEquals(List.of("Emergency", "High", "Low", "Normal"), priorities);
    }
}
