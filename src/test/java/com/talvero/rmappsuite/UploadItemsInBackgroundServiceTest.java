/*
 * Runs the background upload job end to end. Tests store records in the local repositories, queue
 * them as the detail screens do, schedule the job as the menu does, and call onStartJob on a built
 * service as the JobScheduler would. Results are read from the local stores, from the back end's
 * tables through first, and from the notifications the job posts. setUp points URLOverride at that
 * test's back end and stores a login, so the job's requests reach that server.
 */
package com.talvero.rmappsuite;

import static com.talvero.rmappsuite.LoginScreensTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.Base64;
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

import app.common.RmType;
import app.common.TaskStatus;
import app.inspection.model.PropertyItem;
import app.inspection.model.ScheduleEntry;
import app.inspection.model.UploadRecord;
import server.BackEnd;
import services.UploadItemsInBackgroundService;

/** The upload job, scheduled as the menu schedules it and run as the system runs a job, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadItemsInBackgroundServiceTest {

    private BackEnd backEnd;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backEnd = BackEnd.start(0);
        app = RuntimeEnvironment.getApplication();
        // The job runs with this login and database id already stored.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("URLOverride", backEnd.url())
                .putString("username", "jsmith").putString("password", "field<work>1").putString("dbid", "1001").commit();
    }

    @After
    public void tearDown() {
        backEnd.stop();
    }

    /** Queues the item as the detail screens do on submit. */
    private static void queue(int systemId, RmType type, String title, String description) {
        // The fields are filled as the detail screens fill them: total holds the local id, and a
        // New status leaves the entry pending for the job.
        ScheduleEntry upload = new ScheduleEntry();
        upload.total = systemId;
        upload.address = TaskStatus.New;
        upload.schedule = type;
        upload.email = title;
        upload.phone = description;
        UploadRepository.saveUpload(upload);
    }

    /** Schedules the job as the menu does and starts the scheduled service as the system would. */
    private UploadItemsInBackgroundService startJob() {
        UploadRepository.scheduleUploadJob();
        // The pending job at id 0 is taken as the one scheduleUploadJob created, and the assertion
        // checks that it targets the upload service.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0);
        assertEquals(UploadItemsInBackgroundService.class.getName(), job.getService().getClassName());
        UploadItemsInBackgroundService service = Robolectric.buildService(UploadItemsInBackgroundService.class).create().get();
        // JobParameters is built by hand with the scheduled job's id and extras, and the shadow's
        // getIsJobFinished reports when the job calls jobFinished.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        return service;
    }

    @Test
    public void jobWithNothingPendingFinishes() throws Exception {
        // Even with an empty queue, the job still has to report itself finished.
        waitFor(shadowOf(startJob())::getIsJobFinished);
    }

    @Test
    public void savedIssueWithAHistoryImageIsUploadedAndComesBackWithTheNoteAndTheFile() throws Exception {
        PropertyItem issue = new PropertyItem();
        issue.displayName = "Leaking tap";
        issue.street = "Drips under the sink";
        issue.contactType = 1;
        // The issue is saved locally first, and its id links the history note and the queue entry.
        int id = (int) IssueRepository.saveIssue(issue);
        IssueRepository.HistoryNote note = new IssueRepository.HistoryNote();
        note.issueId = id;
        note.regarding = "Photo of the leak";
        note.fileUpdated = "1";
        note.fileData = RmCaptureTest.jpeg();
        IssueRepository.saveHistoryNote(note);
        // The title is queued with number 0, and after upload it must read "Issue #" with the
        // number the server assigned, which getIssueById returns below.
        queue(id, RmType.rmService, "Issue #0", issue.displayName);

        waitFor(shadowOf(startJob())::getIsJobFinished);

        int number = IssueRepository.getIssueById(id).number;
        assertEquals("Issue #" + number + " Done", UploadRepository.getAllUploads().get(0).email + " " + UploadRepository.getAllUploads().get(0).address);
        // The back end holds the issue with the note, and gives the note's file back as the detail screen asks for it.
        Map<String, String> stored = backEnd.first("issueNote", "issueID", String.valueOf(number));
        assertEquals("Leaking tap", backEnd.first("issue", "id", String.valueOf(number)).get("title"));
        assertEquals("Photo of the leak", stored.get("regarding"));
        // The file is fetched back through RmWebService as the detail screen does, and its bytes
        // must equal the note's original JPEG.
        CompletableFuture<RmWebService> file = new CompletableFuture<>();
        RmWebService download = new RmWebService(null, app);
        download.setResultListener((code, message) -> file.complete(download));
        download.downloadHistImage(stored.get("filename"));
        assertArrayEquals(note.fileData, file.get(20, TimeUnit.SECONDS).fileData);
    }

    @Test
    public void submittedInspectionIsUploadedWithItsMediaThenClosedAndItsReportRecorded() throws Exception {
        // This preference turns on sending to the tenant, so an outbox row is expected after the
        // upload.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("inspectionsCanSendToTenant", "1").commit();
        UploadRecord inspection = new UploadRecord();
        inspection.address = "Kitchen check 1A";
        inspection.sequence = 11;
        inspection.version = 101;
        inspection.pageCount = 31;
        inspection.retryCount = 3;
        inspection.verified = true;
        inspection.thumbnail = RmCaptureTest.jpeg();
        // Each save returns the id that the next record points to: inspection, then room, then
        // item, then media.
        int id = (int) InspectionDao.saveInspection(inspection);
        InspectionDao.InspectionRoom room = new InspectionDao.InspectionRoom();
        room.inspectionId = id;
        room.roomId = "0";
        room.roomName = "Kitchen";
        room.roomOrder = "1";
        InspectionDao.RoomItem item = new InspectionDao.RoomItem();
        item.inspectionRoomId = (int) InspectionDao.saveRoom(room);
        item.itemName = "Sink";
        item.itemStatus = "Good";
        item.itemOrder = 1;
        InspectionDao.InspectionMedia media = new InspectionDao.InspectionMedia();
        media.inspectionId = id;
        media.itemId = (int) new InspectionDao().saveRoomItem(item);
        media.fileData = RmCaptureTest.jpeg();
        InspectionDao.saveMedia(media);
        queue(id, RmType.rmInspection, "Inspection", inspection.address);

        UploadItemsInBackgroundService service = startJob();
        waitFor(shadowOf(service)::getIsJobFinished);

        // A successful run asks for no reschedule, marks the entry Done and deletes the local
        // inspection.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertEquals(TaskStatus.Done, UploadRepository.getAllUploads().get(0).address);
        assertNull(InspectionDao.getInspectionById(id));
        Map<String, String> uploaded = backEnd.first("inspection", "title", "Kitchen check 1A");
        assertEquals("5", uploaded.get("statusID"));
        assertFalse(uploaded.get("signature").isEmpty());
        // Room, item and media are matched through the server's own ids, so the photo must hang
        // off the uploaded Sink item.
        Map<String, String> kitchen = backEnd.first("inspectionRoom", "inspectionID", uploaded.get("id"), "roomName", "Kitchen");
        Map<String, String> sink = backEnd.first("inspectionItem", "roomID", kitchen.get("id"), "itemName", "Sink");
        Map<String, String> photo = backEnd.first("inspectionMedia", "inspectionID", uploaded.get("id"));
        assertEquals(sink.get("id"), photo.get("itemID"));
        // The media data is stored as Base64 of the JPEG bytes.
        assertEquals(Base64.getEncoder().encodeToString(media.fileData), photo.get("data"));
        assertEquals("dana@example.com", backEnd.first("inspectionOutbox", "inspectionID", uploaded.get("id")).get("tenant"));
    }

    /** The notification on show. */
    private Notification posted() {
        // Reads the first notification posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    }

    /** The text a notification's own layout shows in the given view. */
    private String shown(RemoteViews views, int id) {
        // The RemoteViews are inflated into a throwaway FrameLayout just to read the text shown in
        // one view.
        return ((TextView) views.apply(app, new FrameLayout(app)).findViewById(id)).getText().toString();
    }

    @Test
    public void backEndErrorFailsTheItemWhichTheMenuCountsAndTheNotificationsFollowTheUpload() throws Exception {
        UploadRecord inspection = new UploadRecord();
        // The back end rejects category 999 with "Unknown inspection 999.", which turns into the
        // failure below.
        inspection.category = 999;
        inspection.address = "Annual 9Z";
        queue((int) InspectionDao.saveInspection(inspection), RmType.rmInspection, "Inspection", inspection.address);

        // While the back end is busy, the progress notification shows the item being uploaded.
        synchronized (backEnd) {
            // The progress text is read while the test holds the back end's lock, and the upload
            // finishes only after the block ends.
            startJob();
            // The item line starts as "Starting Upload" and changes once the job has taken up the
            // queued item.
            waitFor(() -> !shown(posted().bigContentView, R.id.currentItemContent).equals("Starting Upload"));
            assertEquals("Uploading 1 of 1 item", shown(posted().contentView, R.id.overallContent));
            assertEquals("Uploading Inspection: Annual 9Z\n0 of 0 image", shown(posted().bigContentView, R.id.currentItemContent));
        }
        // After the lock is released, the test waits for the title to report that the upload
        // finished.
        waitFor(() -> shown(posted().contentView, R.id.notificationTitle).contains("finished"));

        // The failed entry's name holds the error text the job received.
        assertEquals("ERROR SENDING REQUEST 120: Unknown inspection 999.", UploadRepository.getFailedUploads().get(0).name);
        assertEquals("PropertyMobile finished uploading 1 item", shown(posted().contentView, R.id.notificationTitle));
        assertEquals("0 Inspection uploaded successfully. \n1 Inspection failed to upload.", shown(posted().contentView, R.id.overallContent));
        // A fresh menu counts failed uploads from the queue and shows 1.
        system_menu menu = Robolectric.buildActivity(system_menu.class).setup().get();
        assertEquals("1", ((TextView) menu.findViewById(R.id.uploadErrorValue)).getText().toString());
    }
}
