/*
 * Runs the voting screen end to end under Robolectric. In each test, bob creates a poll on the
 * server and Ann, logged in on the device, opens it from the dashboard, picks candidates and
 * votes. The outcome is checked in the UI (toasts, dialogs, whether the screen finishes) and
 * through server calls made as bob. detailsAfterTheEnd closes the poll, so it can only come after
 * the vote.
 */
package com.zenlavio;

import static com.zenlavio.Harness.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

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
public class VoteTest {

    static final List<String> NAMES = List.of("Ann", "Bob", "Cy", "Di");
    String bob;
    Dashboard dashboard;

    /**
     * Each test starts from an empty server, so the first active card on Ann's dashboard is the
     * one poll that test creates; bob's token serves creator-only calls such as count and
     * controlled code.
     */
    @Before
    public void setUp() throws Exception {
        resetServer();
        bob = account("bob@example.com");
        logIn("ann@example.com");
    }

    /** Opens the voting screen from the first active card of the dashboard. */
    private PollDetailed openVoting() throws Exception {
        dashboard = launch(Dashboard.class, null);
        // The dashboard fills its list asynchronously, and clicking before the adapter exists
        // would find no card.
        waitFor(() -> dashboard.activeAdapter != null);
        click((RecyclerView) dashboard.findViewById(R.id.rv_active), 0);
        return next(dashboard, PollDetailed.class);
    }

    private static void pick(PollDetailed screen, int... positions) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.rv);
        for (int position : positions) {
            // Rows are bound after layout, so the holder for a position can still be null; waiting
            // for it avoids a NullPointerException on the click.
            waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
            list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.candidate).performClick();
        }
    }

    private void voteAndWait(PollDetailed screen, String toast) throws InterruptedException {
        screen.findViewById(R.id.vote).performClick();
        // The server answers the vote asynchronously, so the test waits for the expected toast
        // instead of reading it right after the click.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private JSONObject detailsAfterTheEnd(String id, String name) throws Exception {
        // The server's result call refuses until the end time has passed, so the poll is ended
        // first; bob may read the result as its creator.
        endNow(bob, id);
        return call("GET", "poll/result/" + id, null, bob).getJSONObject("data").getJSONObject("voterDetails").getJSONObject(name);
    }

    @Test
    public void aNormalVoteIsCounted() throws Exception {
        String id = poll(bob, "Chair", -60000, 3600000, NAMES, null, null, false);
        PollDetailed screen = openVoting();
        pick(screen, 1);
        voteAndWait(screen, "Your vote has been cast");
        assertTrue(screen.isFinishing());
        JSONObject details = detailsAfterTheEnd(id, "Bob");
        assertEquals(1, details.getInt("totalVotes"));
        assertEquals(1, details.getInt("totalScore"));
    }

    @Test
    public void aWeightedVoteIsCountedAtTheRanksPicked() throws Exception {
        String id = poll(bob, "Chair", -60000, 3600000, NAMES, new int[]{5, 3, 1}, null, false);
        PollDetailed screen = openVoting();
        // With weights 5, 3, 1, picking Cy (position 2) and then Ann (position 0) ranks Cy first
        // and Ann second, so Cy scores 5 and Ann 3.
        pick(screen, 2, 0);
        voteAndWait(screen, "Your vote has been cast");
        JSONObject cy = detailsAfterTheEnd(id, "Cy");
        JSONObject ann = call("GET", "poll/result/" + id, null, bob).getJSONObject("data").getJSONObject("voterDetails").getJSONObject("Ann");
        assertEquals(1, cy.getInt("1"));
        assertEquals(5, cy.getInt("totalScore"));
        assertEquals(0, ann.getInt("1"));
        assertEquals(1, ann.getInt("2"));
        assertEquals(3, ann.getInt("totalScore"));
    }

    @Test
    public void picksStopAtTheLimitAndOnlyTheLastCanBeUndone() throws Exception {
        poll(bob, "Chair", -60000, 3600000, NAMES, new int[]{5, 3}, null, false);
        PollDetailed screen = openVoting();
        // Two weights allow two picks: Di gets 1 and Bob gets 2, and the click on Ann is ignored,
        // giving {0, 2, 0, 1} by position.
        pick(screen, 3, 1, 0);
        assertArrayEquals(new int[]{0, 2, 0, 1}, PollDetailed.selectionOrder);
        // Di is not the last pick, so clicking her again undoes nothing.
        pick(screen, 3);
        assertEquals(2, PollDetailed.selectedCount);
        // Undoing Bob, the last pick, makes Di the last one again, so she can then be undone too.
        pick(screen, 1, 3);
        assertArrayEquals(new int[]{0, 0, 0, 0}, PollDetailed.selectionOrder);
        RecyclerView list = screen.findViewById(R.id.rv);
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.selection_no).getVisibility());
    }

    @Test
    public void aSecondVoteIsRefused() throws Exception {
        String id = poll(bob, "Chair", -60000, 3600000, NAMES, null, null, false);
        PollDetailed screen = openVoting();
        pick(screen, 0);
        voteAndWait(screen, "Your vote has been cast");
        // The voting screen has finished, so the dashboard is in front again; reopening the poll
        // brings a dialog instead of a second ballot.
        click((RecyclerView) dashboard.findViewById(R.id.rv_active), 0);
        waitFor(() -> "You have already casted your vote".equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals(1, call("GET", "poll/count/" + id, null, bob).getInt("voteCount"));
    }

    private static void enterCode(String code) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Shadows.shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aControlledPollTakesOnlyTheLatestBoothCode() throws Exception {
        String id = poll(bob, "Chair", -60000, 3600000, NAMES, null, List.of("ann@example.com"), true);
        PollDetailed screen = openVoting();
        assertNotNull(shown(screen, "Created by bob@example.com"));
        // Each code call makes a new random code that replaces the old one on the server, so first
        // is already stale once code is fetched.
        String first = call("GET", "poll/controlled/code/" + id, null, bob).getString("code");
        String code = call("GET", "poll/controlled/code/" + id, null, bob).getString("code");
        pick(screen, 0);
        screen.findViewById(R.id.vote).performClick();
        // If both draws gave the same code, "x" is sent instead, so this entry is still wrong.
        enterCode(first.equals(code) ? "x" : first);
        waitFor(() -> "Wrong booth code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.vote).performClick();
        enterCode(code);
        waitFor(screen::isFinishing);
        assertEquals(1, call("GET", "poll/count/" + id, null, bob).getInt("voteCount"));
    }

    @Test
    public void withoutAPickNothingIsSent() throws Exception {
        String id = poll(bob, "Chair", -60000, 3600000, NAMES, null, null, false);
        PollDetailed screen = openVoting();
        screen.findViewById(R.id.vote).performClick();
        // The toast is checked without waiting because the screen refuses by itself; the count
        // below shows that nothing reached the server.
        assertEquals("Select a candidate first", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(0, call("GET", "poll/count/" + id, null, bob).getInt("voteCount"));
    }
}
