/*
 * Checks how UploadRepository sorts queued ScheduleEntry rows by their TaskStatus. queue() builds
 * and saves each entry. The test then reads the pending, failed and in-progress views, queues a
 * failed row again, and deletes the completed rows.
 */
package com.talvero.rmappsuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.RmType;
import app.common.TaskStatus;
import app.inspection.model.ScheduleEntry;

/** The upload queue's states, as the screens queue items and the background service works them. */
@RunWith(RobolectricTestRunner.class)
public class UploadRepositoryTest {

    /**
     * Saves one rmService entry. Here total holds the system id, address holds the status, and
     * email is the text the failed-upload assertion compares against.
     */
    private static void queue(int systemId, TaskStatus status) {
        ScheduleEntry entry = new ScheduleEntry();
        entry.total = systemId;
        entry.schedule = RmType.rmService;
        entry.address = status;
        entry.email = "Issue #" + systemId;
        UploadRepository.saveUpload(entry);
    }

    @Test
    public void pendingFailedAndCompletedUploadsFollowTheirStatus() {
        queue(1, TaskStatus.New);
        queue(2, TaskStatus.Error);
        queue(3, TaskStatus.Done);
        queue(4, TaskStatus.InProgress);

        // Two of the four rows count as pending. Error (row 2) is the only failed one.
        assertEquals(2, UploadRepository.getPendingUploads().size());
        assertEquals("Issue #2", UploadRepository.getFailedUploads().get(0).email);
        assertTrue(UploadRepository.hasInProgressUploads());

        // Queuing a failed item again reuses its row.
        ScheduleEntry failed = UploadRepository.findUpload(2, RmType.rmService);
        // Row 2 goes back to New through the same object findUpload returned. Saving it changes
        // that row, so pending rises from 2 to 3 and failed drops from 1 to 0.
        failed.address = TaskStatus.New;
        UploadRepository.saveUpload(failed);
        assertEquals(3, UploadRepository.getPendingUploads().size());
        assertEquals(0, UploadRepository.getFailedUploads().size());

        UploadRepository.deleteCompletedUploads();
        // Four rows, less the one Done row, leave three. Had the requeue added a second row
        // instead, four would remain.
        assertEquals(3, UploadRepository.getAllUploads().size());
    }
}
