package com.talvero.rmappsuite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.inspection.model.UploadRecord;

/** An inspection stored the way the download stores it, then filled in on the device. */
@RunWith(RobolectricTestRunner.class)
public class InspectionDaoTest {

    @Test
    public void inspectionComesBackWithRoomsItemsIssuesAndMedia() {
        InspectionDao dao = new InspectionDao();
        UploadRecord inspection = new UploadRecord();
        inspection.category = 501;
        inspection.address = "Move-out 12B";
        inspection.description = "2024/03/07";
        inspection.photoCount = 1;
        InspectionDao.InspectionRoom room = new InspectionDao.InspectionRoom();
        room.inspectionId = 501;
        room.roomId = "77";
        room.roomName = "Kitchen";
        InspectionDao.RoomItem item = new InspectionDao.RoomItem();
        item.inspectionRoomId = 77;
        item.inspectionRoomItemId = 9001;
        item.itemName = "Sink";

        SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
        HashMap<Integer, Integer> inspections = dao.saveInspections(Collections.singletonList(inspection), db);
        dao.saveRoomItems(Collections.singletonList(item), dao.saveRooms(Collections.singletonList(room), inspections, db), db);
        db.close();

        UploadRecord back = dao.getInspectionByInspectionId(501);
        assertEquals("Move-out 12B", back.address);
        assertEquals("03/07/2024", back.description);
        InspectionDao.InspectionRoom roomBack = InspectionDao.getRooms(back.localId).get(0);
        assertEquals("Kitchen", roomBack.roomName);
        InspectionDao.RoomItem itemBack = InspectionDao.getRoomItems(roomBack.id).get(0);
        assertEquals("Sink", itemBack.itemName);

        InspectionDao.ItemIssue issue = new InspectionDao.ItemIssue();
        issue.itemId = itemBack.id;
        issue.title = "Dripping";
        dao.saveIssue(issue);
        InspectionDao.InspectionMedia media = new InspectionDao.InspectionMedia();
        media.inspectionId = back.localId;
        media.itemId = itemBack.id;
        media.fileData = new byte[] {1, 2, 3};
        InspectionDao.saveMedia(media);

        assertEquals("Dripping", InspectionDao.getIssues(itemBack.id).get(0).title);
        assertArrayEquals(media.fileData, dao.getMediaForItem(itemBack.id).get(0).fileData);
        // The list the uploader syncs against: modified inspections with no open upload.
        assertEquals(back.localId, dao.searchInspections(1, "", null, 0.0, 0.0).get(0).localId);
    }
}
