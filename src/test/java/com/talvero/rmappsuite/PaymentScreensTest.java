/*
 * Drives the payment screens end to end under Robolectric. Each test starts a fresh BackEnd and
 * puts its url and the login and licence settings into the default shared preferences, then opens
 * the account list. Most tests also tap into one account's screen. Screens are wired together by
 * hand: the intent a screen started builds the next one, and a child's result goes back through
 * receiveResult. Card tests send a headset-plug broadcast and swap the recorder's audio source for
 * encoded swipe frames, so the reader decodes them as a swiped card. The account controller sits
 * in a field so tearDown can stop its reader before the back end goes down.
 */
package com.talvero.rmappsuite;

import static com.talvero.rmappsuite.LoginScreensTest.settle;
import static com.talvero.rmappsuite.LoginScreensTest.waitFor;
import static com.talvero.rmappsuite.RmCaptureTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.BackEnd;
import unnamed.PulseDecoderTest;

/** Payments: the account list, an account's charges and history, and payments taken on it, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest {

    private BackEnd backEnd;
    /**
     * Set by openList; openAccount and the tests that return to the list read it.
     */
    private rmpayment_listing listing;
    /**
     * Set only once a test opens an account, and null otherwise, which tearDown checks before
     * shutting the screen down.
     */
    private ActivityController<rmpayment_detail> account;

    @Before
    public void setUp() throws Exception {
        backEnd = BackEnd.start(0);
        // What login and a granted licence leave in the preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("URLOverride", backEnd.url()).putString("dbid", "1001").putString("username", "jsmith")
                .putString("password", "field<work>1").putString("rmPayment", "1").putString("privPayment", "1").commit();
    }

    @After
    public void tearDown() {
        if (account != null) {
            // Lets go of the card reader, which would go on reading the shared audio source.
            account.pause().stop().destroy();
        }
        backEnd.stop();
    }

    /** The texts of the given views in each row of the screen's list. */
    private static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        // Builds each row afresh from the adapter, with no recycled view, so every row is read,
        // not only those a layout would have put on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder s = new StringBuilder();
            for (int id : ids) {
                // The first text goes in bare and each later one after a space, so txtAccount and
                // txtAmount give "name 950.00". The check is on the builder's length, so when the
                // first text is empty no space goes before the second either.
                s.append(s.length() == 0 ? "" : " ").append(((TextView) row.findViewById(id)).getText());
            }
            rows.add(s.toString());
        }
        return rows;
    }

    private rmpayment_listing openList() throws InterruptedException {
        // setup runs create, start and resume, so the list begins loading at once; settle runs
        // before callers read any rows.
        listing = Robolectric.buildActivity(rmpayment_listing.class).setup().get();
        settle();
        return listing;
    }

    /** Taps the account's row in the list and opens the account screen with the intent the tap gives. */
    private rmpayment_detail openAccount(String name) throws InterruptedException {
        ListView list = openList().getListView();
        // The name must equal a row's account text exactly, since indexOf does no partial match.
        View row = list.getAdapter().getView(rows(list, R.id.txtAccount).indexOf(name), null, list);
        // A down followed by an up two pixels to the right goes through the row's own touch
        // handling, as a finger would, rather than the list's item click.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 10, 0));
        // Idling runs what the tap posted, including the start of the account screen for a result.
        ShadowLooper.idleMainLooper();
        // The account screen is built from the very intent the list started, so it gets the extras
        // the list put there. The controller is kept for pause, resume and tearDown.
        account = Robolectric.buildActivity(rmpayment_detail.class, shadowOf(listing).getNextStartedActivityForResult().intent).setup();
        settle();
        return account.get();
    }

    private static String alertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the dialog's custom view as a TextView, so this fits alerts that show their text
        // in such a view rather than through setMessage.
        return ((TextView) shadowOf((AlertDialog) dialog).getView()).getText().toString();
    }

    /** Picks the item at the position in the open spinner dialog. */
    private static void pick(int position) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A null view still hands the position to the list's item listener; the id passed is the
        // position too.
        items.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the view showing the text. */
    private static void click(View view, String text) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches any view whose text contains the given text, ignoring case,
        // and only the first match is clicked, so the text must single out one view.
        found.get(0).performClick();
        settle();
    }

    /** A track frame as the card reader sends it: 0x60 and the tracks' text, as PulseDecoderTest encodes it. */
    private static short[] swipe(String tracks) {
        return PulseDecoderTest.encode(PulseDecoderTest.frame(((char) 0x60 + tracks).getBytes()));
    }

    /** Plays the swipes to the reader's audio source, with silence between and after. */
    private static void play(short[]... swipes) {
        List<Short> all = new ArrayList<>();
        for (short[] swipe : swipes) {
            for (short value : swipe) {
                all.add(value);
            }
            // 30000 zero samples after each swipe give the reader a quiet gap, keeping one swipe's
            // end apart from the next one's start.
            all.addAll(Collections.nCopies(30000, (short) 0));
        }
        // A one-element array holds the read position, because the anonymous source cannot assign
        // a captured local but can change an array slot.
        int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Past the end it hands out zeros, and size is returned every time, so the
                    // reader never sees a short read or an end. With one 1000-sample swipe there
                    // are 31000 samples, and a read of 4096 from position 29000 gets the last 2000
                    // stored samples followed by 2096 zeros.
                    data[offset + i] = at[0] < all.size() ? all.get(at[0]++) : 0;
                }
                return size;
            }
        });
    }

    @Test
    public void listSearchesAndSorts() throws Exception {
        ListView list = openList().getListView();
        // With no search, all three accounts show, each with its balance.
        assertEquals("[Dana Ortiz 950.00, Lee Park 700.00, Sam Reyes 750.00]", rows(list, R.id.txtAccount, R.id.txtAmount).toString());

        ((TextView) listing.findViewById(R.id.txtSearch)).setText("maple");
        // Moving the main looper's clock 600 ms runs work the text change posted with a delay,
        // which a plain idle would not reach.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
        // Only the two accounts that match "maple" stay.
        assertEquals("[Dana Ortiz, Sam Reyes]", rows(list, R.id.txtAccount).toString());

        listing.findViewById(R.id.btnSort).performClick();
        ShadowLooper.idleMainLooper();
        // Position 1 is the second sort choice, which the button then shows as Balance Due; the
        // two remaining rows come out 750.00 before 950.00.
        pick(1);
        settle();
        assertEquals("Sort: Balance Due", text(listing, R.id.btnSort));
        assertEquals("[Sam Reyes, Dana Ortiz]", rows(list, R.id.txtAccount).toString());
    }

    @Test
    public void balanceAndPropertyFilterKeepsTheMatchingAccountsAndIsChosenAgainFromTheSavedList() throws Exception {
        openList().findViewById(R.id.btnFilter).performClick();
        ShadowLooper.idleMainLooper();
        // Filter choice 1 opens the filter screen for a new filter. Its intent is kept so the list
        // can be answered with it later.
        pick(1);
        Intent toFilter = shadowOf(listing).getNextStartedActivityForResult().intent;
        rmpayment_filter filter = Robolectric.buildActivity(rmpayment_filter.class, toFilter).setup().get();
        ((TextView) filter.findViewById(R.id.txtName)).setText("Harbor");
        ((TextView) filter.findViewById(R.id.txtBalLT)).setText("800");
        // goProp starts the property picker, which is answered here with one property, id 12.
        filter.goProp(null);
        shadowOf(filter).receiveResult(shadowOf(filter).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("propids", "12").putExtra("propnames", "Harbor View"));
        // saveFilter sets the filter screen's result, which the list then receives as if the
        // screen had finished.
        filter.saveFilter(null);

        shadowOf(listing).receiveResult(toFilter, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        settle();
        assertEquals("Filter: Harbor Harbor View", text(listing, R.id.btnFilter) + " " + text(listing, R.id.btnProp));
        // A balance under 800 and property 12 leave only the 700.00 account. Harbor is the
        // filter's name, which the button shows.
        assertEquals("[Lee Park 700.00]", rows(listing.getListView(), R.id.txtAccount, R.id.txtAmount).toString());

        // A property picked on the list gives way to the saved filter's own.
        listing.goCancelFilter(null);
        // After the filter is cleared, a different property, id 11, is picked directly on the
        // list.
        listing.goProp(null);
        shadowOf(listing).receiveResult(shadowOf(listing).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("propids", "11").putExtra("propnames", "Maple Court"));
        settle();
        listing.findViewById(R.id.btnFilter).performClick();
        ShadowLooper.idleMainLooper();
        // Choosing position 1 again brings the saved filter back, and its property replaces the
        // one just picked on the list.
        pick(1);
        settle();
        assertEquals("Filter: Harbor Harbor View", text(listing, R.id.btnFilter) + " " + text(listing, R.id.btnProp));
        assertEquals("[Lee Park 700.00]", rows(listing.getListView(), R.id.txtAccount, R.id.txtAmount).toString());
    }

    @Test
    public void accountShowsOpenChargesThenHistory() throws Exception {
        rmpayment_detail detail = openAccount("Dana Ortiz");
        ListView list = detail.getListView();
        assertEquals("Open Charges", text(detail, R.id.txtTypeDisplay));
        // The last row holds the totals: 900.00 plus 50.00 gives 950.00 in both the amount and
        // total columns, and the late column's 50.00 comes from the rent line alone.
        assertEquals("[02/01/2025 INV 522 Rent 900.00 0.00 50.00 900.00, 02/06/2025 INV 530 Late fee 50.00 0.00 0.00 50.00, "
                + "TOTALS   950.00 0.00 50.00 950.00]", rows(list, R.id.txtDate, R.id.txtRef, R.id.txtDesc, R.id.txtAmount,
                R.id.txtPaid, R.id.txtLate, R.id.txtTotal).toString());

        detail.findViewById(R.id.btnSegDisplayTranHist).performClick();
        settle();
        assertEquals("Transaction History", text(detail, R.id.txtTypeDisplay));
        // History rows keep a running total: 900.00; then -900.00 brings it to 0.00; then 900.00
        // and 50.00 bring it to 950.00.
        assertEquals("[01/01/2025 Rent 900.00 900.00, 01/03/2025 Check payment -900.00 0.00, 02/01/2025 Rent 900.00 900.00, "
                + "02/06/2025 Late fee 50.00 950.00]", rows(list, R.id.txtDate, R.id.txtDesc, R.id.txtAmount, R.id.txtTotal).toString());
    }

    @Test
    public void cashPaymentConfirmedAndSubmittedShowsInHistoryAndLowersTheBalance() throws Exception {
        rmpayment_detail detail = openAccount("Dana Ortiz");
        ((TextView) detail.findViewById(R.id.txtAmt)).setText("600.00");
        ((TextView) detail.findViewById(R.id.txtMainComment)).setText("At the door");
        // The detail segment is shown before the Complete button is looked up by its text.
        detail.findViewById(R.id.btnSegDisplayDetail).performClick();
        click(detail.getWindow().getDecorView(), "Complete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no card method chosen, the payment is taken as cash, and the confirmation names the
        // amount, the account holder and the account.
        assertEquals("Take a payment of 600.00 in cash from Dana Ortiz (account 1001)?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // 950.00 less 600.00 leaves 350.00.
        assertEquals("350.00", text(detail, R.id.txtBalance));
        List<String> history = rows(detail.getListView(), R.id.txtRef, R.id.txtComment, R.id.txtAmount, R.id.txtTotal);
        // The newest history row is the last one, and its running total matches the new balance.
        assertEquals("CASH At the door -600.00 350.00", history.get(history.size() - 1));

        // Back on the list, which reloads for the payment.
        click(detail.getWindow().getDecorView(), detail.getString(R.string.pay_back));
        // The list receives the account screen's result against an intent for the account screen,
        // and the reloaded list shows the lowered balance.
        shadowOf(listing).receiveResult(new Intent(listing, rmpayment_detail.class), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        settle();
        assertEquals("[Dana Ortiz 350.00, Lee Park 700.00, Sam Reyes 750.00]", rows(listing.getListView(), R.id.txtAccount, R.id.txtAmount).toString());
    }

    @Test
    public void cardWithShortNumberOrPastExpiryIsRefusedByTheApp() throws Exception {
        rmpayment_detail detail = openAccount("Dana Ortiz");
        // The card segment switches the form to card entry.
        detail.findViewById(R.id.btnSegMethodCC).performClick();
        ((TextView) detail.findViewById(R.id.txtCardNumber)).setText("41111111");
        ((TextView) detail.findViewById(R.id.txtCVV)).setText("123");
        click(detail.getWindow().getDecorView(), "Complete");
        // Eight digits are too few, so the app refuses the number.
        assertEquals("Invalid credit card number.", alertText());

        ((TextView) detail.findViewById(R.id.txtCardNumber)).setText("4111111111111111");
        // What a swiped card that ran out last year leaves on the year button.
        ((TextView) detail.findViewById(R.id.btnYear)).setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1));
        click(detail.getWindow().getDecorView(), "Complete");
        // Once the number has the full sixteen digits, the check that fails next is the year, set
        // one below the current one.
        assertEquals("Credit card has an expired date.", alertText());
    }

    @Test
    public void zeroAmountIsRefusedByTheApp() throws Exception {
        rmpayment_detail detail = openAccount("Dana Ortiz");
        ((TextView) detail.findViewById(R.id.txtAmt)).setText("0");
        click(detail.getWindow().getDecorView(), "Complete");
        assertEquals("Payment amount must be greater than zero.", alertText());
    }

    @Test
    public void decodeButtonWorksAfterTheScreenPausedInCardMode() throws Exception {
        // The sticky headset broadcast goes out before the screen opens, so any receiver the
        // screen registers gets the plugged state at once.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        rmpayment_detail detail = openAccount("Dana Ortiz");
        detail.findViewById(R.id.btnSegMethodCC).performClick();
        // A pause and resume while in card mode must not leave the button dead; the click
        // afterwards starts decoding, shown by STOP on the button and the swipe prompt.
        account.pause().resume();
        detail.findViewById(R.id.decodeButton).performClick();
        assertEquals("STOP Swipe card please ...", text(detail, R.id.decodeButton) + " " + text(detail, R.id.displayMsg));
    }

    @Test
    public void swipedCardFillsNumberAndExpiryAndPays() throws Exception {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        rmpayment_detail detail = openAccount("Dana Ortiz");
        // The audio is queued before card mode starts the reader, so the first reads already carry
        // the swipe.
        play(swipe("%B4111111111111111^ORTIZ/DANA^3912101000?;4111111111111111=3912101000?"));
        detail.findViewById(R.id.btnSegMethodCC).performClick();
        waitFor(() -> !text(detail, R.id.txtCardNumber).isEmpty());
        // The track's expiry 3912 shows as month 12 of 2039.
        assertEquals("4111111111111111 12/2039", text(detail, R.id.txtCardNumber) + " " + text(detail, R.id.btnMonth) + "/" + text(detail, R.id.btnYear));

        ((TextView) detail.findViewById(R.id.txtCVV)).setText("123");
        click(detail.getWindow().getDecorView(), "Complete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        List<String> history = rows(detail.getListView(), R.id.txtRef, R.id.txtAmount, R.id.txtTotal);
        // The whole 950.00 balance is paid, leaving 0.00, and the reference shows only the card's
        // last four digits, 1111.
        assertEquals("Card ending 1111 -950.00 0.00", history.get(history.size() - 1));
        // No .raw file is left in the files folder after the swipe is handled.
        assertEquals(0, detail.getFilesDir().list((folder, name) -> name.endsWith(".raw")).length);
    }

    @Test
    public void scratchedSwipeShowsAReceiveError() throws Exception {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        rmpayment_detail detail = openAccount("Dana Ortiz");
        short[] scratched = swipe(";5500000000000004=2901?");
        // Negating twenty samples, 400 to 419, flips part of the encoded signal so the frame no
        // longer decodes.
        for (int i = 400; i < 420; i++) {
            scratched[i] = (short) -scratched[i];
        }
        play(scratched);
        detail.findViewById(R.id.btnSegMethodCC).performClick();
        waitFor(() -> text(detail, R.id.displayMsg).equals("Receive Error!"));
        // A failed read leaves the card number empty and, as with a good swipe, no .raw file
        // behind.
        assertEquals("", text(detail, R.id.txtCardNumber));
        assertEquals(0, detail.getFilesDir().list((folder, name) -> name.endsWith(".raw")).length);
    }
}
