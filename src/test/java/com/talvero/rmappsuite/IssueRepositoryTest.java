/*
 * Runs IssueRepository against the app's database under Robolectric. The tests check that an
 * issue's UDF file name is kept and that a refreshed issue is saved again under the same row id.
 * They also check that a downloaded signature is stored as bytes, and that deleteLinkById removes
 * the link marked Delete while another link remains. Each test builds its own PropertyItem and
 * reads back through the repository.
 */
package com.talvero.rmappsuite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.issue.ChangeType;
import app.inspection.model.IssueLink;
import app.inspection.model.PropertyItem;

/** Issues on the app's own database, as the service screens and the uploader store and read them. */
@RunWith(RobolectricTestRunner.class)
public class IssueRepositoryTest {

    /**
     * Saves a minimal issue and returns its row id narrowed to int. The modified argument is
     * stored in contactType.
     */
    private static int saveIssue(int modified) {
        PropertyItem item = new PropertyItem();
        item.displayName = "Leaking tap";
        item.contactType = modified;
        return (int) IssueRepository.saveIssue(item);
    }

    @Test
    public void storedUdfFileNameIsKept() {
        IssueRepository.IssueUdf udf = new IssueRepository.IssueUdf();
        udf.issueId = saveIssue(1);
        udf.fileName = "issueUDFMedia1.jpg";
        IssueRepository.saveIssueUdf(udf);

        // A stored file name is kept, so a retried upload does not send the image under a new name.
        assertEquals("issueUDFMedia1.jpg", new IssueRepository().getIssueUdfs(udf.issueId).get(0).fileName);
    }

    @Test
    public void refreshedIssueIsSavedAgainUnderItsRowId() {
        int id = saveIssue(0);
        PropertyItem refreshed = IssueRepository.getIssueById(id);
        refreshed.displayName = "Leaking tap, washer ordered";

        // The single-issue refresh deletes the cached row, then saves the refreshed one.
        IssueRepository.deleteIssue(id, refreshed.number);
        IssueRepository.saveIssueWithOriginal(refreshed, true);

        assertEquals("Leaking tap, washer ordered", IssueRepository.getIssueById(id).displayName);
    }

    @Test
    public void downloadedSignatureIsStoredAsBytesAndDeletedLinksGoAfterUpload() {
        IssueRepository repo = new IssueRepository();
        PropertyItem item = new PropertyItem();
        item.number = 41;
        item.signature = new byte[] {(byte) 0xFF, (byte) 0xD8, 0x01};
        repo.insertIssues(Collections.singletonList(item), "ISSUES");
        // The local row id is looked up by issue number 41.
        int id = repo.getIssueRowId(41);
        // The signature's bytes come back unchanged.
        assertArrayEquals(item.signature, IssueRepository.getIssueById(id).signature);

        IssueLink kept = new IssueLink();
        kept.issueId = id;
        repo.saveIssueLink(kept);
        IssueLink removed = new IssueLink();
        removed.issueId = id;
        // The second link is saved and then marked Delete, while the first is left as saved.
        repo.updateSaveStatus((int) repo.saveIssueLink(removed), ChangeType.Delete, "ISSUELINKS");

        repo.deleteLinkById(id, "ISSUELINKS");

        // One link remains after deleteLinkById.
        assertEquals(1, repo.getIssueLinks(id, true).size());
    }
}
