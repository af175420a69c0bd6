/*
 * Drives the inspection listing, filter and detail screens under Robolectric against a BackEnd
 * started before each test and stopped after it. setUp writes the preferences a login would leave,
 * opens rminspection_listing and waits for its rows. Helpers read the rows, tap views with touch
 * events, search view trees for text or type, and feed picker results back through the activity
 * shadows. Tests open the detail screen with the intent the listing started and act on its areas
 * and items. They then rebuild the detail from that same intent to check what was stored.
 */
package com.talvero.rmappsuite;

import static com.talvero.rmappsuite.LoginScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.common.RmType;
import app.common.TaskStatus;
import intent_services.rmInspectionPreloadItems;
import server.BackEnd;

/** The inspection screens, started as the menu starts them, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InspectionScreensTest {

    /**
     * Created in setUp and stopped in tearDown. Its url goes into URLOverride, so every screen's
     * requests reach it.
     */
    private BackEnd backEnd;
    private rminspection_listing listing;

    @Before
    public void setUp() throws Exception {
        backEnd = BackEnd.start(0);
        // What a login as jsmith and a granted licence leave in the preferences.
        PreferenceManager.getDefaultSharedPreferences(Robolectric.setupActivity(Activity.class)).edit()
                .putString("URLOverride", backEnd.url()).putString("username", "jsmith").putString("password", "field<work>1")
                .putString("dbid", "1001").putString("userid", "7").putString("rmInspection", "1").putString("inspectionappedit", "1")
                .commit();
        // The listing is built with an empty intent and taken through setup, as on a normal
        // launch. The wait below lets its background load fill the list before any test reads
        // rows.
        listing = Robolectric.buildActivity(rminspection_listing.class, new Intent()).setup().get();
        waitFor(() -> rows().size() > 0);
    }

    @After
    public void tearDown() {
        backEnd.stop();
    }

    /** The listing's rows as shown: section headers and each inspection's description. */
    List<String> rows() {
        ListView list = listing.findViewById(R.id.lstInspections);
        List<String> rows = new ArrayList<>();
        // Each row is rendered from the adapter without a recycled view. The adapter check in the
        // condition returns an empty list while none is set.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A section header row is itself a TextView and is read directly, for example
            // "Unassigned Inspections - 2". An inspection row is searched for its txtDesc.
            rows.add(String.valueOf(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.txtDesc))).getText()));
        }
        return rows;
    }

    static void tap(View view) {
        // Sends a down and an up at the same point (100, 10). The view's own touch handling
        // therefore sees a tap, which performClick would bypass.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 10, 0));
    }

    void tapRow(String description) {
        ListView list = listing.findViewById(R.id.lstInspections);
        // The position comes from rows(), so header rows count too, and the description must match
        // the shown text exactly.
        tap(list.getAdapter().getView(rows().indexOf(description), null, list));
    }

    /** The view under root showing the text, as a user finds it. */
    static View withText(View root, String text) {
        // The whole text must match. The root is checked before its children, so the first match
        // in depth-first order is returned.
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return root;
        }
        // A view that is not a group ends the loop at once, and null is returned when nothing
        // under root matches.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of the type under root, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
        // The root itself is checked first, and isInstance also accepts subclasses of type.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts a view shows, in order. */
    static String texts(View root) {
        // Every view reached that is not a TextView must be a ViewGroup, because the cast below is
        // not checked.
        if (root instanceof TextView) {
            return ((TextView) root).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            // Only visible children are joined, so a Delete button shows up only once revealed. An
            // empty TextView still adds an empty part, which leaves the trailing space in texts
            // such as "Review / Complete ".
            if (((ViewGroup) root).getChildAt(i).getVisibility() == View.VISIBLE) {
                texts.add(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return String.join(" ", texts);
    }

    static void answer(Activity activity, int id, String value) {
        // Takes the most recent for-result intent off the queue and answers it with RESULT_OK plus
        // ID and Value extras, as a picker would. Idling afterwards lets the UI updates from
        // onActivityResult run.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("ID", id).putExtra("Value", value));
        ShadowLooper.idleMainLooper();
    }

    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    rminspection_detail openDetail(String description) {
        tapRow(description);
        // The detail is built with the intent the listing started for a result, so extras such as
        // systemID carry over.
        return Robolectric.buildActivity(rminspection_detail.class, shadowOf(listing).getNextStartedActivityForResult().intent).setup().get();
    }

    static void openArea(rminspection_detail detail, String area) {
        // The area's row sits two levels above the label that shows its name, and tapping that row
        // opens the area.
        tap((View) withText(detail.findViewById(R.id.layoutRooms), area).getParent().getParent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listShowsTheUsersAndTheUnassignedInspections() {
        // Each header carries its section's count, and the unassigned section comes before the
        // user's own.
        assertEquals(List.of("Unassigned Inspections - 2", "Move in 2B", "Annual Harbor View",
                "Inspections assigned to user - 2", "Annual 1A", "Move out Suite 3"), rows());
    }

    @Test
    public void claimMovesAnUnassignedInspectionToTheUser() throws Exception {
        // Tapping an unassigned row asks to claim it. yes() confirms, and the wait covers the
        // reload once the back end answers.
        tapRow("Annual Harbor View");
        yes();
        waitFor(() -> rows().contains("Inspections assigned to user - 3"));

        // The claimed inspection is appended at the end of the user's section, and both counts
        // change by one.
        assertEquals(List.of("Unassigned Inspections - 1", "Move in 2B",
                "Inspections assigned to user - 3", "Annual 1A", "Move out Suite 3", "Annual Harbor View"), rows());
    }

    @Test
    public void statusFilterNarrowsTheList() throws Exception {
        listing.findViewById(R.id.btnFilter).performClick();
        // The request intent is kept so the filter's result can be delivered against it.
        Intent toFilter = shadowOf(listing).getNextStartedActivityForResult().intent;
        rminspection_filter filter = Robolectric.buildActivity(rminspection_filter.class, toFilter).setup().get();
        filter.findViewById(R.id.btnStatus).performClick();
        // Answers the status picker with ID 3, "In Progress".
        answer(filter, 3, "In Progress");
        withText(filter.getWindow().getDecorView(), filter.getString(R.string.save)).performClick();
        // The filter's result code and intent are handed to the listing as its onActivityResult.
        shadowOf(listing).receiveResult(toFilter, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        waitFor(() -> rows().size() == 2);

        // When nothing unassigned matches, the unassigned section has no header at all.
        assertEquals(List.of("Inspections assigned to user - 1", "Move out Suite 3"), rows());
    }

    @Test
    public void addingFromATemplateCreatesItsAreasAndItems() throws Exception {
        listing.findViewById(R.id.btnAdd).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.txtRoomName)).setText("Move-in 1A");
        add.findViewById(R.id.btnProp).performClick();
        // The picker starts after a background step, so the test waits until it is queued before
        // answering it.
        waitFor(() -> shadowOf(listing).peekNextStartedActivityForResult() != null);
        answer(listing, 11, "Maple Court");
        add.findViewById(R.id.btnUnit).performClick();
        waitFor(() -> shadowOf(listing).peekNextStartedActivityForResult() != null);
        answer(listing, 101, "Apt 1A");
        add.findViewById(R.id.btnType).performClick();
        waitFor(() -> shadowOf(listing).peekNextStartedActivityForResult() != null);
        answer(listing, 1, "Move In");
        add.findViewById(R.id.btnTemplate).performClick();
        waitFor(() -> shadowOf(listing).peekNextStartedActivityForResult() != null);
        answer(listing, 71, "Move-in, one bedroom");
        add.findViewById(R.id.btnOK).performClick();
        // OK creates the inspection and then starts the detail screen, again after a background
        // step.
        waitFor(() -> shadowOf(listing).peekNextStartedActivityForResult() != null);

        rminspection_detail detail = Robolectric.buildActivity(rminspection_detail.class,
                shadowOf(listing).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Move-in 1A Move In", ((TextView) detail.findViewById(R.id.txtDesc)).getText() + " "
                + ((TextView) detail.findViewById(R.id.txtType)).getText());
        assertEquals("14 Maple Court, Springfield, IL 62704", ((TextView) detail.findViewById(R.id.txtAddress)).getText());
        // The areas and the item counts come from template 71. The trailing space is the empty
        // last text of the Review row.
        assertEquals("Kitchen 0/2 item statuses set Bedroom 0/1 item statuses set Review / Complete ", texts(detail.findViewById(R.id.layoutRooms)));
        // The new inspection is shown under the unsaved-changes section, as the first row after
        // that header.
        waitFor(() -> rows().contains("Inspections with Unsaved Changes - 1"));
        assertEquals("Move-in 1A", rows().get(1));
    }

    @Test
    public void anotherPropertyDropsThePickedUnit() throws Exception {
        listing.findViewById(R.id.btnAdd).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.btnProp).performClick();
        waitFor(() -> shadowOf(listing).peekNextStartedActivityForResult() != null);
        answer(listing, 11, "Maple Court");
        add.findViewById(R.id.btnUnit).performClick();
        waitFor(() -> shadowOf(listing).peekNextStartedActivityForResult() != null);
        answer(listing, 101, "Apt 1A");
        // Choosing another property after a unit has been picked drops that unit. With no unit,
        // the detail shows "No Address".
        add.findViewById(R.id.btnProp).performClick();
        waitFor(() -> shadowOf(listing).peekNextStartedActivityForResult() != null);
        answer(listing, 12, "Harbor View");
        add.findViewById(R.id.btnOK).performClick();

        rminspection_detail detail = Robolectric.buildActivity(rminspection_detail.class,
                shadowOf(listing).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("No Address", ((TextView) detail.findViewById(R.id.txtAddress)).getText());
    }

    @Test
    public void itemStatusNoteIssuePhotoAndSignatureAreKept() throws Exception {
        // RM 12 takes item statuses from the area defaults the preload service fetches.
        PreferenceManager.getDefaultSharedPreferences(listing).edit().putString("RMVersion", "12").commit();
        // The listing queued the preload service when it started, and here that service runs
        // synchronously with the queued intent.
        Robolectric.buildIntentService(rmInspectionPreloadItems.class, shadowOf(listing).getNextStartedService()).handleIntent();
        // All six statuses must be stored before the detail reads them.
        waitFor(() -> InspectionDao.getItemStatuses().size() == 6);
        // The permissions are granted and a camera is declared before the detail opens, as the
        // photo step below needs both.
        shadowOf(listing.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(listing.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        rminspection_detail detail = openDetail("Annual 1A");
        openArea(detail, "Living Room");

        ViewGroup items = detail.findViewById(R.id.layoutItems);
        Spinner status = find(items.getChildAt(0), Spinner.class);
        // A touch down comes before setSelection, as it would for a user's choice.
        status.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        status.setSelection(((KeyValueSpinnerAdapter) status.getAdapter()).indexOfValue("Not Applicable"));
        ShadowLooper.idleMainLooper();
        ((TextView) items.getChildAt(0).findViewById(R.id.txtNotes)).setText("Stain by the door");
        // Adding an issue takes the notes as the issue description, which is checked after the
        // reload.
        items.getChildAt(0).findViewById(R.id.btnAddIssue).performClick();
        items.getChildAt(0).findViewById(R.id.btnCamera).performClick();
        // The capture screen's result is faked with the path of one picture.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("image_paths", new ArrayList<>(List.of(RmCaptureTest.picture("carpet.jpg")))));
        detail.findViewById(R.id.btnRoomReturn).performClick();
        openArea(detail, "Review / Complete");
        detail.findViewById(R.id.sigInspector).performClick();
        Dialog sign = ShadowDialog.getLatestDialog();
        // Idles the looper so the signature dialog is shown before any stroke is drawn on it.
        ShadowLooper.idleMainLooper();
        View pad = sign.findViewById(R.id.sigCust);
        // A stroke from (5, 5) to (60, 30) gives the pad a signature to save.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 30, 0));
        sign.findViewById(R.id.btnDone).performClick();

        // A new detail built from the same intent reads everything back from storage, not from the
        // old activity's views.
        detail = Robolectric.buildActivity(rminspection_detail.class, detail.getIntent()).setup().get();
        openArea(detail, "Living Room");
        View carpet = ((ViewGroup) detail.findViewById(R.id.layoutItems)).getChildAt(0);
        assertEquals("Not Applicable", ((KeyValueSpinnerAdapter) find(carpet, Spinner.class).getAdapter())
                .valueAt(find(carpet, Spinner.class).getSelectedItemPosition()));
        assertEquals("Stain by the door", ((TextView) carpet.findViewById(R.id.txtNotes)).getText().toString());
        assertEquals("Stain by the door", ((TextView) carpet.findViewById(R.id.txtIssueDescr)).getText().toString());
        assertTrue(withText(carpet, "Living Room - Carpet") != null);
        // One image: the single photo taken above.
        assertEquals(1, ((GridView) carpet.findViewById(R.id.grdImages)).getAdapter().getCount());
        ImageView thumb = find(((GridView) carpet.findViewById(R.id.grdImages)).getChildAt(0), ImageView.class);
        // Glide fades the photo in over its placeholder.
        waitFor(() -> thumb.getDrawable() instanceof TransitionDrawable);
        // The inspector's signature is loaded back as an image.
        assertTrue(((ImageView) detail.findViewById(R.id.sigInspector)).getDrawable() != null);
        // The count is 2/2 though only one status was chosen here. With RM 12, the area defaults
        // loaded above supply the other.
        assertEquals("Living Room 2/2 item statuses set", texts(((ViewGroup) detail.findViewById(R.id.layoutRooms)).getChildAt(0)));
    }

    @Test
    public void photoTurnedAQuarterLeftIsStoredUpright() throws Exception {
        shadowOf(listing.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(listing.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        rminspection_detail detail = openDetail("Annual 1A");
        openArea(detail, "Living Room");
        String photo = RmCaptureTest.picture("turned.jpg");
        // ORIENTATION_ROTATE_270 is written into the file's EXIF data before the file is handed
        // over as a capture.
        ExifInterface exif = new ExifInterface(photo);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();
        ((ViewGroup) detail.findViewById(R.id.layoutItems)).getChildAt(0).findViewById(R.id.btnCamera).performClick();
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("image_paths", new ArrayList<>(List.of(photo))));
        // Reads the stored bytes of this inspection's first uploadable media entry.
        byte[] stored = InspectionDao.getMedia(InspectionDao.getUploadableMediaIds(detail.getIntent().getIntExtra("systemID", 0)).get(0)).fileData;
        Bitmap upright = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // 30x40 follows from turning the image a quarter by its orientation tag, which swaps its
        // width and height.
        assertEquals("30x40", upright.getWidth() + "x" + upright.getHeight());
    }

    @Test
    public void meterReadingIsKeptWithItsDate() throws Exception {
        rminspection_detail detail = openDetail("Annual 1A");
        openArea(detail, "Utilities");
        View water = ((ViewGroup) detail.findViewById(R.id.layoutUtil)).getChildAt(0);
        ((TextView) water.findViewById(R.id.txtCurrRead)).setText("1600");
        // The first Button in the meter row opens the date picker.
        find(water, Button.class).performClick();
        DateTimePickerDialog picker = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        // Built from the picker's own fields, so the expected text matches whatever date it showed
        // by default.
        String date = picker.month + "/" + picker.dayOfMonth + "/" + picker.year;
        picker.findViewById(R.id.btn_yes).performClick();

        detail = Robolectric.buildActivity(rminspection_detail.class, detail.getIntent()).setup().get();
        openArea(detail, "Utilities");
        water = ((ViewGroup) detail.findViewById(R.id.layoutUtil)).getChildAt(0);
        // The previous reading and its date come first, then the new reading with the date just
        // picked.
        assertEquals("Water W-1A 01/15/2024 1520 " + date + " 1600", texts(water));
    }

    @Test
    public void submittingQueuesTheInspectionForUpload() throws Exception {
        rminspection_detail detail = openDetail("Move out Suite 3");
        openArea(detail, "Review / Complete");
        withText(detail.getWindow().getDecorView(), detail.getString(R.string.insp_submit_inspection)).performClick();
        yes();

        // Submitting finishes the detail screen.
        assertTrue(detail.isFinishing());
        // UploadRepository now holds an entry for this inspection with TaskStatus.New.
        assertEquals(TaskStatus.New, UploadRepository.findUpload(detail.getIntent().getIntExtra("systemID", 0), RmType.rmInspection).address);
        JobScheduler jobs = detail.getSystemService(JobScheduler.class);
        // A pending job is scheduled for the background upload service.
        assertEquals("services.UploadItemsInBackgroundService", jobs.getAllPendingJobs().get(0).getService().getClassName());
        // Handing the detail's result back makes the listing drop the submitted inspection.
        shadowOf(listing).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        waitFor(() -> !rows().contains("Move out Suite 3"));
        assertEquals(List.of("Unassigned Inspections - 2", "Move in 2B", "Annual Harbor View", "Inspections assigned to user - 1", "Annual 1A"), rows());

        // What the background upload sends keeps the items' order.
        CompletableFuture<String> sent = new CompletableFuture<>();
        // Runs the submit directly, then waits up to 20 seconds for the listener's message.
        InspectionWebService upload = new InspectionWebService(null, listing);
        upload.setListener((code, message) -> sent.complete(message));
        upload.submitInspection(detail.getIntent().getIntExtra("systemID", 0), "", "");
        sent.get(20, TimeUnit.SECONDS);
        // Item 413 reaches the back end with itemOrder 1.
        assertEquals("1", backEnd.first("inspectionItem", "id", "413").get("itemOrder"));
    }

    @Test
    public void theLastAreaCannotBeDeleted() throws Exception {
        rminspection_detail detail = openDetail("Move out Suite 3");
        View office = (View) withText(detail.findViewById(R.id.layoutRooms), "Office").getParent().getParent();
        // A drag to the left, from x=300 to x=100, reveals the row's Delete button.
        office.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        office.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 10, 0));
        office.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 10, 0));
        office.findViewById(R.id.btnDelete).performClick();

        // Deleting the only area is refused with a message, and the area remains.
        assertTrue(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Inspections must have at least one area.") != null);
        assertEquals("Office 0/1 item statuses set Delete Review / Complete ", texts(detail.findViewById(R.id.layoutRooms)));
    }
}
