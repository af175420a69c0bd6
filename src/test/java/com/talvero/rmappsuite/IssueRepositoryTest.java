package com.talvero.rmappsuite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.RmType;
import app.common.TaskStatus;
import app.data.issue.ChangeType;
import app.inspection.model.InvoiceLine;
import app.inspection.model.IssueLink;
import app.inspection.model.PropertyItem;
import app.inspection.model.ScheduleEntry;

/** Issues on the app's own database, as the service screens and the uploader store and read them. */
@RunWith(RobolectricTestRunner.class)
public class IssueRepositoryTest {

    private static int saveIssue(int modified, boolean submitted) {
        PropertyItem item = new PropertyItem();
        item.displayName = "Leaking tap";
        item.contactType = modified;
        item.isSynced = submitted;
        item.phoneCount = 7;
        return (int) IssueRepository.saveIssue(item);
    }

    @Test
    public void issueComesBackWithLinksUdfsNotesAndParts() {
        IssueRepository repo = new IssueRepository();
        int id = saveIssue(1, false);

        IssueLink link = new IssueLink();
        link.issueId = id;
        link.accountName = "J. Doe";
        link.linkTypeId = 1;
        link.phoneNumber = "555-0100";
        repo.saveIssueLink(link);
        IssueRepository.IssueUdf udf = new IssueRepository.IssueUdf();
        udf.issueId = id;
        udf.value = "blue";
        udf.fileName = "issueUDFMedia1.jpg";
        IssueRepository.saveIssueUdf(udf);
        IssueRepository.HistoryNote note = new IssueRepository.HistoryNote();
        note.issueId = id;
        note.regarding = "Called tenant";
        IssueRepository.saveHistoryNote(note);
        InvoiceLine part = new InvoiceLine();
        part.count = id;
        part.description = "Washer";
        repo.savePartsLabor(part);

        assertEquals("Leaking tap", IssueRepository.getIssueById(id).displayName);
        IssueLink back = repo.getIssueLinks(id, false).get(0);
        assertEquals("J. Doe", back.accountName);
        assertEquals("555-0100", back.phoneNumber);
        assertEquals("blue", repo.getIssueUdfs(id).get(0).value);
        // A stored file name is kept, so a retried upload does not send the image under a new name.
        assertEquals("issueUDFMedia1.jpg", repo.getIssueUdfs(id).get(0).fileName);
        assertEquals("Called tenant", repo.getHistoryNotes(id).get(0).regarding);
        assertEquals("Washer", repo.getPartsLabor(id, false).get(0).description);
    }

    @Test
    public void refreshedIssueIsSavedAgainUnderItsRowId() {
        int id = saveIssue(0, false);
        PropertyItem refreshed = IssueRepository.getIssueById(id);
        refreshed.displayName = "Leaking tap, washer ordered";

        // The single-issue refresh deletes the cached row, then saves the refreshed one.
        IssueRepository.deleteIssue(id, refreshed.number);
        IssueRepository.saveIssueWithOriginal(refreshed, true);

        assertEquals("Leaking tap, washer ordered", IssueRepository.getIssueById(id).displayName);
    }

    @Test
    public void submittedModifiedIssueListsAsModifiedNotPartial() {
        int id = saveIssue(1, true);
        ScheduleEntry upload = new ScheduleEntry();
        upload.total = id;
        upload.schedule = RmType.rmService;
        upload.address = TaskStatus.Done;
        UploadRepository.saveUpload(upload);

        List<PropertyItem> modified = new IssueRepository().getModifiedIssues(1, "");

        assertEquals(1, modified.size());
        assertFalse(modified.get(0).isOverdue);
        assertEquals(7, modified.get(0).phoneCount);
    }

    @Test
    public void downloadedSignatureIsStoredAsBytesAndDeletedLinksGoAfterUpload() {
        IssueRepository repo = new IssueRepository();
        PropertyItem item = new PropertyItem();
        item.number = 41;
        item.signature = new byte[] {(byte) 0xFF, (byte) 0xD8, 0x01};
        repo.insertIssues(Collections.singletonList(item), "ISSUES");
        int id = repo.getIssueRowId(41);
        assertArrayEquals(item.signature, IssueRepository.getIssueById(id).signature);

        IssueLink kept = new IssueLink();
        kept.issueId = id;
        repo.saveIssueLink(kept);
        IssueLink removed = new IssueLink();
        removed.issueId = id;
        repo.updateSaveStatus((int) repo.saveIssueLink(removed), ChangeType.Delete, "ISSUELINKS");

        repo.deleteLinkById(id, "ISSUELINKS");

        assertEquals(1, repo.getIssueLinks(id, true).size());
    }
}
