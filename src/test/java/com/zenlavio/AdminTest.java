/*
 * Robolectric tests of a poll creator's screens, run against a server reset before each test, with
 * ann logged in. Each test creates a poll through the statically imported Harness helpers.
 * openDetails then reaches the admin view through the Dashboard's own-polls list. The tests cover
 * the detail fields and dialogs, refreshing the vote count, editing times through ChangeTime, the
 * booth QR code and its refresh, and actions taken after the auth/logout call.
 */
package com.zenlavio;

import static com.zenlavio.Harness.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    /**
     * One hour in milliseconds. The tests pass poll times as offsets, so -60000 to HOUR is a poll
     * that began a minute ago and shows as Active.
     */
    static final long HOUR = 3600 * 1000;
    static final List<String> VOTERS = List.of("bob@example.com", "cy@example.com");
    String ann;
    Dashboard dashboard;

    @Before
    public void setUp() throws Exception {
        resetServer();
        ann = logIn("ann@example.com");
    }

    /** Opens the admin view from the creator's first card on the dashboard. */
    private PollFullDetails openDetails() throws Exception {
        dashboard = launch(Dashboard.class, null);
        // The adapter only exists once the server has replied, so the click must wait for it.
        waitFor(() -> dashboard.yourAdapter != null);
        click((RecyclerView) dashboard.findViewById(R.id.rv_your), 0);
        return next(dashboard, PollFullDetails.class);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void thePollIsShownWithItsWeightsAndVoters() throws Exception {
        // Three candidates with weights {4, 2} and two listed voters. The trailing false leaves
        // show_qr hidden, whereas the QR tests pass true.
        poll(ann, "Chair", -60000, HOUR, List.of("Ann", "Bob", "Cy"), new int[]{4, 2}, VOTERS, false);
        PollFullDetails details = openDetails();
        assertEquals("Chair", text(details, R.id.post));
        assertEquals("Active", text(details, R.id.vstatusans));
        assertEquals("Ann\nBob\nCy", text(details, R.id.vcandidatesans));
        assertEquals("Private", text(details, R.id.vpolltypeans));
        assertEquals("Weighted", text(details, R.id.vvotingtypeans));
        assertEquals(View.GONE, details.findViewById(R.id.show_qr).getVisibility());

        details.findViewById(R.id.viewweights).performClick();
        View table = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // A header row, then each preference with its weight: preference 1 weighs 4 and preference
        // 2 weighs 2.
        assertEquals(List.of("Preference", "Weight", "1", "4", "2", "2"), texts(table));

        details.findViewById(R.id.vvotersans).performClick();
        VotersListFromDetails voters = next(details, VotersListFromDetails.class);
        ListView list = voters.findViewById(R.id.list);
        // Position 1 holds cy, the second voter given, so the list keeps the order the voters were
        // listed in.
        assertEquals("cy@example.com", list.getAdapter().getItem(1));

        details.findViewById(R.id.edit).performClick();
        // The poll is already active, so ChangeTime opens with its From button disabled.
        assertFalse(next(details, ChangeTime.class).findViewById(R.id.From).isEnabled());
    }

    @Test
    public void theCountIsRefreshedAfterAVote() throws Exception {
        String id = poll(ann, "Chair", -60000, HOUR, List.of("Ann", "Bob"), null, VOTERS, false);
        PollFullDetails details = openDetails();
        assertEquals("0", text(details, R.id.vcountans));
        // bob votes through a direct call that bypasses the UI, so the count changes only once the
        // refresh queries the server again. The new value is awaited because the reply arrives
        // asynchronously.
        vote(account("bob@example.com"), id, "Ann");
        details.findViewById(R.id.ref).performClick();
        waitFor(() -> "1".equals(text(details, R.id.vcountans)));
    }

    @Test
    public void theTimeIsChangedUnlessTheEndIsNotAfterTheStart() throws Exception {
        // The poll starts two hours ahead, so it is not active and From stays enabled.
        String id = poll(ann, "Chair", 2 * HOUR, 3 * HOUR, List.of("Ann", "Bob"), null, VOTERS, false);
        PollFullDetails details = openDetails();
        details.findViewById(R.id.edit).performClick();
        ChangeTime change = next(details, ChangeTime.class);
        assertEquals("Chair", text(change, R.id.post));

        // The target start is two days ahead on a whole minute, matching what pickDateTime stores.
        // The first end is 30 minutes before it, which Save must refuse.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 2);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MINUTE, -30);
        pickTime(change, R.id.From, start);
        Calendar later = (Calendar) start.clone();
        later.add(Calendar.YEAR, 1);
        // A date a year later is chosen and that dialog is then cancelled. The start must stay
        // put, since only onTimeSet writes the calendar.
        pickDate(change, R.id.From, later).cancel();
        assertEquals(start.getTimeInMillis(), change.startTime.getTimeInMillis());
        pickTime(change, R.id.To, end);
        change.findViewById(R.id.save).performClick();
        assertEquals("The end must be after the start", ShadowToast.getTextOfLatestToast());

        // The end is now 90 minutes after the start (-30 + 120), so Save goes through and the
        // activity finishes.
        end.add(Calendar.HOUR_OF_DAY, 2);
        pickTime(change, R.id.To, end);
        change.findViewById(R.id.save).performClick();
        waitFor(change::isFinishing);
        // The server's stored timespan must hold exactly the millis that were picked.
        JSONObject timespan = call("GET", "poll/time/" + id, null, ann).getJSONObject("timespan");
        assertEquals(start.getTimeInMillis(), timespan.getLong("startTime"));
        assertEquals(end.getTimeInMillis(), timespan.getLong("endTime"));
    }

    @Test
    public void aRefusedCallLeavesNoProgressDialogBehind() throws Exception {
        String id = poll(ann, "Chair", -60000, HOUR, List.of("Ann", "Bob"), null, VOTERS, true);
        PollFullDetails details = openDetails();
        // Each action from here runs after the auth/logout call for ann and is wrapped in refused.
        call("GET", "auth/logout", null, ann);
        refused(() -> details.findViewById(R.id.edit).performClick());
        details.findViewById(R.id.show_qr).performClick();
        refused(() -> next(details, QRCode.class));

        // A fresh log-in is needed to end the poll and load the past list, then the session is
        // logged out again before the result view is tried.
        ann = logIn("ann@example.com");
        endNow(ann, id);
        dashboard = launch(Dashboard.class, null);
        waitFor(() -> dashboard.pastAdapter != null);
        click((RecyclerView) dashboard.findViewById(R.id.rv_past), 0);
        PollFullDetails past = next(dashboard, PollFullDetails.class);
        call("GET", "auth/logout", null, ann);
        refused(() -> past.findViewById(R.id.view_result).performClick());
    }

    /**
     * Reads the QR code back from the ImageView's bitmap so the test can compare the code before
     * and after a refresh.
     */
    private static String decode(ImageView image) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // >>> 24 isolates the alpha byte without sign extension. A fully transparent pixel
            // such as 0x00000000 becomes opaque white, so RGBLuminanceSource, which ignores alpha,
            // reads it as light rather than black. Opaque 0xFF000000 is left as it is.
            if (pixels[i] >>> 24 == 0) pixels[i] = 0xFFFFFFFF;
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))))
                .getText();
    }

    @Test
    public void theQrCodeCarriesTheLatestBoothCode() throws Exception {
        String id = poll(ann, "Chair", -60000, HOUR, List.of("Ann", "Bob"), null, VOTERS, true);
        PollFullDetails details = openDetails();
        details.findViewById(R.id.show_qr).performClick();
        QRCode qr = next(details, QRCode.class);
        ImageView image = qr.findViewById(R.id.your_QR);
        waitFor(() -> image.getDrawable() != null);
        String first = decode(image);

        qr.findViewById(R.id.ref).performClick();
        // decode throws when no code is found in the image; that counts as not yet changed, and
        // the wait continues.
        waitFor(() -> {
            try {
                return !decode(image).equals(first);
            } catch (Exception e) {
                return false;
            }
        });
        // The code from before the refresh must now be refused. The current code is tried by a
        // different voter, cy, who must succeed.
        JSONObject stale = new JSONObject().put("votes", new org.json.JSONArray(List.of("Ann"))).put("code", first);
        assertEquals("Wrong booth code", call("POST", "poll/vote/" + id, stale, account("bob@example.com")).getString("error"));
        JSONObject latest = new JSONObject().put("votes", new org.json.JSONArray(List.of("Ann"))).put("code", decode(image));
        assertTrue(call("POST", "poll/vote/" + id, latest, account("cy@example.com")).getBoolean("success"));
    }
}
