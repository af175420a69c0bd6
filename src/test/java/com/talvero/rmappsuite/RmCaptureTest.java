/*
 * Drives the capture screens under Robolectric against a BackEnd started for each test. The
 * BackEnd's private tables map is read by reflection so uploads can be checked row by row. A
 * shadow camera answers every takePicture with a small JPEG, and picture writes that same JPEG
 * into the cache folder to serve as a camera or gallery result. The static helpers are shared with
 * the other screen tests: start builds the activity a screen launched, pick taps a list row by its
 * text, and the two answer overloads hand a child's result back to its caller.
 */
package com.talvero.rmappsuite;

import static com.talvero.rmappsuite.LoginScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.BackEnd;

/** RM Capture: choosing the record, adding pictures and uploading them, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RmCaptureTest.JpegCamera.class)
public class RmCaptureTest {

    /** The device camera: hands every picture taken to the JPEG callback as a real JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The shutter, raw and postview callbacks are skipped; the JPEG callback gets the bytes at
         * once, on the calling thread, with a null camera.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(jpeg(), null);
        }
    }

    private BackEnd backEnd;
    /** The back end's store, table name to rows. */
    private Map<String, List<Map<String, String>>> tables;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        backEnd = BackEnd.start(0);
        Field store = BackEnd.class.getDeclaredField("tables");
        store.setAccessible(true);
        // The field is private, so reflection opens it. The cast keeps the same map object the
        // back end holds, so later reads see rows the back end adds.
        tables = (Map<String, List<Map<String, String>>>) store.get(backEnd);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("URLOverride", backEnd.url())
                .putString("username", "jsmith").putString("password", "field<work>1").putString("dbid", "1001").commit();
        // Camera and storage permissions and the camera feature are set up front, so the screens
        // can go ahead without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @After
    public void tearDown() {
        backEnd.stop();
    }

    @Test
    public void picturesFromCameraAndGalleryAreAttachedToTheChosenRecordWithTheNote() throws Exception {
        rmcapture_main main = Robolectric.setupActivity(rmcapture_main.class);
        // Selecting a record starts the detail screen, which start then builds from the launched
        // intent.
        click(main, R.string.rmcapture_select_record);
        rmcapture_detail detail = start(rmcapture_detail.class, main);

        click(detail, R.id.buttonTypes);
        // Each picker is started by the detail screen, a row is tapped by its text, and the
        // picker's result is handed back before the next button is clicked.
        answer(detail, pick(start(system_combo_search.class, detail), "Property"));
        click(detail, R.id.buttonItems);
        answer(detail, pick(start(rmcapture_items.class, detail), "Harbor View"));
        click(detail, R.id.buttonSubItems);
        answer(detail, pick(start(system_combo_search.class, detail), "History Note"));
        click(detail, R.string.rmcapture_done);
        // Done sets the detail screen's result, which goes back to the main screen and fills its
        // record text.
        answer(main, detail);
        assertEquals("Property: Harbor View", text(main, R.id.txtDetail2));

        click(main, R.string.rmcapture_camera);
        ArrayList<String> taken = new ArrayList<>();
        taken.add(picture("taken.jpg"));
        // The camera screen answers with a list of paths under image_paths, while the gallery
        // below answers with a String array under SelectedImages.
        answer(main, RMCameraActivity.class, new Intent().putStringArrayListExtra("image_paths", taken));
        ((EditText) main.findViewById(R.id.txtNotes)).setText("Gate latch broken");
        click(main, R.string.rmcapture_gallery);
        answer(main, system_imageselect.class, new Intent().putExtra("SelectedImages", new String[] {picture("chosen.jpg")}));
        click(main, R.string.rmcapture_upload);

        // The upload finishes after the click returns, so the test polls the store until both
        // pictures are in captureFile.
        waitFor(() -> store("captureFile").size() == 2);
        for (Map<String, String> file : store("captureFile")) {
            // Both files carry the ids of the chosen type, item and sub-item, not their shown
            // names.
            assertEquals("PROP 12 HIST", file.get("type") + " " + file.get("item") + " " + file.get("subItem"));
        }
        assertEquals("Gate latch broken", store("captureFile").get(0).get("note"));
        // The same note also lands in the historyNote table.
        assertEquals("Gate latch broken", store("historyNote").get(0).get("text"));
    }

    @Test
    public void chosenRecordWithItsHistoryCategoryOutlastsRecreationBeforeAnyPicture() throws Exception {
        ActivityController<rmcapture_main> main = Robolectric.buildActivity(rmcapture_main.class).setup();
        click(main.get(), R.string.rmcapture_select_record);
        answer(main.get(), rmcapture_detail.class, new Intent().putExtra("TypeName", "Property").putExtra("TypeID", "PROP")
                .putExtra("ItemName", "Harbor View").putExtra("ItemID", "12").putExtra("SubItemName", "History Note")
                .putExtra("SubItemID", "HIST").putExtra("HistoryCategoryName", "Site Visit").putExtra("HistoryCategoryID", "2"));
        // recreate destroys and rebuilds the screen, so the record, its history category included,
        // has to come back from saved state.
        main.recreate();
        assertEquals("Type: History Note - Site Visit", text(main.get(), R.id.txtDetail3));
    }

    @Test
    public void choosingTheSameTypeAgainKeepsTheItem() throws Exception {
        rmcapture_detail detail = Robolectric.buildActivity(rmcapture_detail.class, new Intent().putExtra("TypeName", "Property")
                .putExtra("TypeID", "PROP").putExtra("ItemName", "Harbor View").putExtra("ItemID", "12")
                .putExtra("SubItemName", "History Note").putExtra("SubItemID", "HIST")).setup().get();
        click(detail, R.id.buttonTypes);
        answer(detail, pick(start(system_combo_search.class, detail), "Property"));
        // Picking the type that is already set keeps the item button on Harbor View rather than
        // clearing it.
        assertEquals("Harbor View", text(detail, R.id.buttonItems));
    }

    @Test
    public void uploadWithoutARecordIsRefused() throws Exception {
        rmcapture_main main = Robolectric.setupActivity(rmcapture_main.class);
        click(main, R.string.rmcapture_gallery);
        answer(main, system_imageselect.class, new Intent().putExtra("SelectedImages", new String[] {picture("chosen.jpg")}));
        click(main, R.string.rmcapture_upload);
        // Idling lets the refusal alert show.
        ShadowLooper.idleMainLooper();

        assertTrue(shows(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Please select a category to apply the picture."));
        // Nothing reaches the store; the empty list comes from store's default.
        assertEquals(0, store("captureFile").size());
    }

    @Test
    public void itemSearchNarrowsByText() throws Exception {
        rmcapture_items items = Robolectric.buildActivity(rmcapture_items.class,
                new Intent().putExtra("TypeID", "PROP").putExtra("ItemName", "").putExtra("ItemID", "")).setup().get();
        // Waits for all three items before searching, so the count of 2 afterwards cannot be a
        // load that is still running.
        waitFor(() -> items.getListAdapter() != null && items.getListAdapter().getCount() == 3);
        ((EditText) items.findViewById(R.id.txtSearch)).setText("maple");
        click(items, R.string.rmcapture_search);
        waitFor(() -> items.getListAdapter().getCount() == 2);
    }

    @Test
    public void propertyPickerReturnsTheChosenIdsAndNames() throws Exception {
        system_propertyselect picker = Robolectric.buildActivity(system_propertyselect.class,
                new Intent().putExtra("selectedIDs", "11")).setup().get();
        waitFor(() -> picker.getListAdapter() != null);
        // Id 11 is preselected through the intent, and tapping row 1 adds 12. The result joins the
        // ids with a comma and counts them in the name: "11,12" and "2 Properties".
        picker.getListView().performItemClick(null, 1, 1);
        click(picker, R.string.picker_done);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("11,12 2 Properties", result.getStringExtra("propids") + " " + result.getStringExtra("propnames"));
    }

    @Test
    public void propertyPickerLetsGoOfItsDialogWhenTheServerIsDown() throws Exception {
        // The back end is stopped before the picker opens, so its load fails; once the toast
        // appears, the loading dialog must no longer be showing.
        backEnd.stop();
        Robolectric.buildActivity(system_propertyselect.class, new Intent().putExtra("selectedIDs", "")).setup();
        waitFor(() -> LoginScreensTest.toast() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void takenPictureOutlastsRecreationWithTheCameraRollOff() throws Exception {
        // With the camera roll off, the taken file is expected gone once the screen finishes for
        // good.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("prefCameraRoll", false).commit();
        ActivityController<rmcapture_main> main = Robolectric.buildActivity(rmcapture_main.class).setup();
        click(main.get(), R.string.rmcapture_select_record);
        answer(main.get(), rmcapture_detail.class, new Intent().putExtra("TypeName", "Property").putExtra("TypeID", "PROP")
                .putExtra("ItemName", "Harbor View").putExtra("ItemID", "12").putExtra("SubItemName", "History Note").putExtra("SubItemID", "HIST").putExtra("SizeID", "0"));
        click(main.get(), R.string.rmcapture_camera);
        String taken = picture("taken.jpg");
        answer(main.get(), RMCameraActivity.class, new Intent().putStringArrayListExtra("image_paths", new ArrayList<>(List.of(taken))));
        // Recreation falls between taking the picture and uploading it, so the taken path has to
        // survive in saved state.
        main.recreate();
        click(main.get(), R.string.rmcapture_upload);
        waitFor(() -> store("captureFile").size() == 1);
        byte[] sent = Base64.decode(store("captureFile").get(0).get("data"), Base64.DEFAULT);
        Bitmap picture = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // The 40 by 30 JPEG arrives as 512 by 384, the same 4:3 shape scaled up, for SizeID 0.
        assertEquals("512x384", picture.getWidth() + "x" + picture.getHeight());
        // finish comes before destroy, so the screen is torn down as finishing rather than for a
        // configuration change, and only then is the file checked.
        main.get().finish();
        main.pause().stop().destroy();
        assertFalse(new File(taken).exists());
    }

    @Test
    public void cameraReturnsThePathsOfThePicturesItTook() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera at index 0 gives the camera screen a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        RMCameraActivity camera = Robolectric.setupActivity(RMCameraActivity.class);
        // Pictures land in MyImages under external storage, so the number of files there counts
        // the shots saved.
        File pictures = new File(Environment.getExternalStorageDirectory(), "MyImages");
        for (int i = 0; i < 2; i++) {
            camera.findViewById(R.id.capture_image).performClick();
            // shot copies i + 1, because the lambda may only use an effectively final local.
            int shot = i + 1;
            waitFor(() -> pictures.list() != null && pictures.list().length == shot);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        camera.findViewById(R.id.btnDone).performClick();

        ArrayList<String> paths = shadowOf(camera).getResultIntent().getStringArrayListExtra("image_paths");
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals(2, paths.size());
        // Both returned paths point at files that have data in them.
        assertTrue(new File(paths.get(0)).length() > 0 && new File(paths.get(1)).length() > 0);
    }

    // ---- helpers --------------------------------------------------------------------------------

    static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 40 by 30 bitmap compressed at quality 90: small, but a real JPEG that
        // BitmapFactory can read back.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static String picture(String name) throws Exception {
        // Each call overwrites the cache file of that name and returns its absolute path, the form
        // the screens receive in their results.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg());
        }
        return file.getAbsolutePath();
    }

    static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches any view under root whose text contains the given text, ignoring case.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Clicks the view with this id, or the one showing this string. */
    static void click(Activity a, int res) {
        // The number is tried first as a view id. Only when no view has that id is it read as a
        // string resource, and the first view showing that string is clicked; get(0) throws when
        // none does.
        View v = a.findViewById(res);
        if (v == null) {
            ArrayList<View> found = new ArrayList<>();
            a.getWindow().getDecorView().findViewsWithText(found, a.getString(res), View.FIND_VIEWS_WITH_TEXT);
            v = found.get(0);
        }
        v.performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Starts the screen the caller asked for (waiting for it while the caller loads). */
    static <T extends Activity> T start(Class<T> type, Activity caller) throws Exception {
        // peek leaves the intent queued, so waiting does not use it up; getNextStartedActivity
        // then takes it.
        waitFor(() -> shadowOf(caller).peekNextStartedActivity() != null);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // A launch of any other class fails the test here rather than being built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks the list row showing this text once the list is loaded. */
    static Activity pick(android.app.ListActivity list, String row) throws Exception {
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
        ListView view = list.getListView();
        // A ListView has no child rows until it is measured and laid out; 1000 by 4000 pixels
        // leaves room to lay out the short test lists.
        view.measure(0, 0);
        view.layout(0, 0, 1000, 4000);
        // Every child that shows the text is clicked, so a text found in more than one row clicks
        // each of those rows.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (shows(view.getChildAt(i), row)) {
                view.performItemClick(view.getChildAt(i), i, i);
            }
        }
        return list;
    }

    /** Hands the finished child screen's result to the caller. */
    static void answer(Activity caller, Activity child) {
        // The child's own starting intent serves as the request, along with whatever result code
        // and intent the child set.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Answers the screen of this class that the caller started for a result. */
    static void answer(Activity caller, Class<? extends Activity> child, Intent result) {
        // A new intent for the child's class serves as the request, and the result code is
        // RESULT_OK in every case.
        shadowOf(caller).receiveResult(new Intent(caller, child), Activity.RESULT_OK, result);
    }

    List<Map<String, String>> store(String table) {
        // A table the back end has not made yet reads as a new empty list, so a size check gives 0
        // before any upload.
        return tables.getOrDefault(table, new ArrayList<>());
    }
}
