/*
 * Checks the results screen of ended polls. Each test resets the server, creates Bob, Cy and Dan
 * there and logs the app in as Ann, then creates a poll that began a minute ago, casts votes
 * through the API and has the creator end it now. openPast opens the dashboard, clicks its first
 * past card and follows the activity that card starts. scores renders every result card as its
 * visible texts plus a star when the card's background equals colorPrimaryDark, which is how a
 * leader is shown.
 */
package com.zenlavio;

import static com.zenlavio.Harness.*;
import static org.junit.Assert.*;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {

    /**
     * One hour in milliseconds, used as the polls' end offset.
     */
    static final long HOUR = 3600 * 1000;
    static final List<String> NAMES = List.of("Ann", "Bob", "Cy");
    String ann, bob, cy, dan;

    @Before
    public void setUp() throws Exception {
        resetServer();
        bob = account("bob@example.com");
        cy = account("cy@example.com");
        dan = account("dan@example.com");
        // Ann logs in last, so the app's session is hers while the others exist only on the
        // server.
        ann = logIn("ann@example.com");
    }

    /** Opens the first past card of the dashboard and follows it to the screen it opens. */
    private static <T extends android.app.Activity> T openPast(Class<T> type) throws Exception {
        Dashboard dashboard = launch(Dashboard.class, null);
        // A non-null pastAdapter means the dashboard has received its polls and the past list can
        // be clicked.
        waitFor(() -> dashboard.pastAdapter != null);
        click((RecyclerView) dashboard.findViewById(R.id.rv_past), 0);
        return next(dashboard, type);
    }

    /** Each result card as "name score", with a "*" for a highlighted one. */
    private static List<String> scores(Result result) throws InterruptedException {
        RecyclerView list = result.findViewById(R.id.rv);
        List<String> scores = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            final int position = i;
            // Rows are laid out asynchronously, so the test waits for each position to be bound
            // before reading it.
            waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
            View card = list.findViewHolderForAdapterPosition(i).itemView;
            // A card counts as highlighted when its background equals colorPrimaryDark.
            boolean top = ((CardView) card).getCardBackgroundColor().getDefaultColor() == result.getResources().getColor(R.color.colorPrimaryDark);
            scores.add(String.join(" ", texts(card)) + (top ? "*" : ""));
        }
        return scores;
    }

    @Test
    public void aNormalPollShowsItsScoresWithTheWinnerHighlighted() throws Exception {
        // A private poll created by Bob, with Ann, Cy and Dan as voters, started a minute ago and
        // ending in an hour.
        String id = poll(bob, "Chair", -60000, HOUR, NAMES, null, List.of("ann@example.com", "cy@example.com", "dan@example.com"), false);
        vote(ann, id, "Bob");
        vote(cy, id, "Bob");
        vote(dan, id, "Ann");
        endNow(bob, id);
        Result result = openPast(Result.class);
        // Bob has two of the three votes, so only his card carries the star.
        assertEquals(List.of("Ann 1", "Bob 2*", "Cy 0"), scores(result));
        assertEquals("3", ((TextView) result.findViewById(R.id.vcountans)).getText().toString());
        assertEquals("Private", ((TextView) result.findViewById(R.id.vpolltypeans)).getText().toString());
        assertEquals("Normal", ((TextView) result.findViewById(R.id.vvotingtypeans)).getText().toString());
        // Ann did not create this poll, and the voters entry is expected to be gone for her.
        assertEquals(View.GONE, result.findViewById(R.id.vvotersans).getVisibility());
    }

    @Test
    public void aWeightedPollShowsItsCountsPerPreference() throws Exception {
        // Weights 3 for a first preference and 1 for a second: Ann's ballot gives Bob 3 and Ann 1,
        // and Cy's gives Ann 3, so Ann has 4 and Bob 3.
        String id = poll(bob, "Chair", -60000, HOUR, NAMES, new int[]{3, 1}, null, false);
        vote(ann, id, "Bob", "Ann");
        vote(cy, id, "Ann");
        endNow(bob, id);
        Result result = openPast(Result.class);
        assertEquals(List.of("Ann 4*", "Bob 3", "Cy 0"), scores(result));

        ((RecyclerView) result.findViewById(R.id.rv)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.candidate).performClick();
        View table = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Ann's breakdown: one first and one second preference, 2 votes in total, scoring 1×3 +
        // 1×1 = 4.
        assertEquals(List.of("Preference", "Count", "1", "1", "2", "1", "Total Votes", "2", "Total Score", "4"), texts(table));
        result.findViewById(R.id.viewweights).performClick();
        table = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(List.of("Preference", "Weight", "1", "3", "2", "1"), texts(table));
    }

    @Test
    public void aTieHighlightsEveryLeader() throws Exception {
        // A public poll with one vote each for Ann and Cy; both leaders must be highlighted.
        String id = poll(bob, "Chair", -60000, HOUR, NAMES, null, null, false);
        vote(ann, id, "Ann");
        vote(cy, id, "Cy");
        endNow(bob, id);
        assertEquals(List.of("Ann 1*", "Bob 0", "Cy 1*"), scores(openPast(Result.class)));
    }

    @Test
    public void theCreatorReachesTheResultWithItsVotersFromTheAdminView() throws Exception {
        // Ann creates this poll, so her past card leads to the admin details instead of straight
        // to the result.
        String id = poll(ann, "Chair", -60000, HOUR, NAMES, null, List.of("bob@example.com", "cy@example.com"), false);
        vote(bob, id, "Cy");
        endNow(ann, id);
        PollFullDetails details = openPast(PollFullDetails.class);
        assertEquals("Past", ((TextView) details.findViewById(R.id.vstatusans)).getText().toString());
        details.findViewById(R.id.view_result).performClick();
        Result result = next(details, Result.class);
        assertEquals(List.of("Ann 0", "Bob 0", "Cy 1*"), scores(result));

        result.findViewById(R.id.vvotersans).performClick();
        ListView voters = next(result, VotersListFromDetails.class).findViewById(R.id.list);
        // Both voters of the private poll are listed.
        assertEquals(2, voters.getAdapter().getCount());
    }
}
