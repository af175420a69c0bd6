/*
 * Drives the upload_status screen under Robolectric. queue() saves three entries of different
 * types and statuses, and the activity is built through setup(). The test then reads the
 * RecyclerView rows. Next it swipes the failed row left with hand-made touch events and idles the
 * main looper past the undo delay. Finally it checks both the adapter and UploadRepository, so the
 * row must leave the list and the queue together.
 */
package com.talvero.rmappsuite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.common.RmType;
import app.common.TaskStatus;
import app.inspection.model.ScheduleEntry;

/** The upload queue screen, opened as the menu's failed-uploads button opens it. */
@RunWith(RobolectricTestRunner.class)
public class UploadStatusTest {

    private static void queue(RmType type, TaskStatus status, String title, String description, String message) {
        ScheduleEntry entry = new ScheduleEntry();
        entry.schedule = type;
        entry.address = status;
        entry.email = title;
        entry.phone = description;
        entry.name = message;
        UploadRepository.saveUpload(entry);
    }

    /**
     * Reads a TextView inside a laid-out child row. getChildAt counts only attached children, so
     * row indexes match adapter positions only while every row is on screen.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listsPendingFailedAndDoneUploadsAndASwipeRemovesAFailedOne() {
        queue(RmType.rmService, TaskStatus.New, "Issue #0", "Leaking tap", null);
        queue(RmType.rmInspection, TaskStatus.Error, "Inspection", "12 Elm St", "Unit not found");
        queue(RmType.rmService, TaskStatus.Done, "Issue #41", "Broken window", null);

        upload_status screen = Robolectric.buildActivity(upload_status.class).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        // The title joins email and phone with " - ". The Error row's status shows name after
        // "Error - ".
        assertEquals("Issue #0 - Leaking tap", text(list, 0, R.id.row_title));
        assertEquals("Waiting to Upload", text(list, 0, R.id.txtStatusValue));
        assertEquals("Error - Unit not found", text(list, 1, R.id.txtStatusValue));
        assertEquals("Completed Successfully", text(list, 2, R.id.txtStatusValue));

        // Swipe the failed row to the left: it offers undo, then goes once the undo time is over.
        View row = list.getChildAt(1);
        // y is the row's vertical centre, so every event of the gesture lands on the failed row.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        // Ten moves of a tenth of the width each, 10 ms apart, carry x from width-10 down to -10
        // whatever the width. For example, at i = 10 the x value is width - 10 - width.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, list.getWidth() - 10 - i * list.getWidth() / 10f, y, 0));
        }
        // Lifts at x 0, 110 ms after the down event, ending a fast leftward fling.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, 0, y, 0));
        // One second of looper time lets the swipe settle while still inside the undo window, so
        // the row's undo button is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.undo_button).getVisibility());

        // Three more seconds, four in all, pass the undo window. The failed row is then removed,
        // so the Done row moves up to index 1 and two of the three entries remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Completed Successfully", text(list, 1, R.id.txtStatusValue));
        assertEquals(0, UploadRepository.getFailedUploads().size());
        assertEquals(2, UploadRepository.getAllUploads().size());
    }
}
