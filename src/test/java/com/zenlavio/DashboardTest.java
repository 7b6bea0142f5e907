/*
 * Robolectric tests of the Dashboard's active, own and past lists, its empty states, the View all
 * screens, where a card click leads, and actions taken after the auth/logout call. Before each
 * test the server is reset and bob's session is fetched through account; most tests then log in
 * ann and create polls with pollOfEachKind. dashboard() launches the activity and waits only for
 * the active adapter, so tests that read other lists wait for those separately.
 */
package com.zenlavio;

import static com.zenlavio.Harness.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    static final long HOUR = 3600 * 1000;
    String bob;

    @Before
    public void setUp() throws Exception {
        resetServer();
        bob = account("bob@example.com");
    }

    private static Dashboard dashboard() throws InterruptedException {
        Dashboard dashboard = launch(Dashboard.class, null);
        waitFor(() -> dashboard.activeAdapter != null);
        return dashboard;
    }

    private static RecyclerView list(Dashboard dashboard, int id) {
        return dashboard.findViewById(id);
    }

    /** One active poll of bob's, one of ann's own not started yet, and an ended one of bob's. */
    private String[] pollOfEachKind(String ann) throws Exception {
        // Chair runs from a minute ago to two hours ahead, Treasurer from two to twenty-six hours
        // ahead, and Secretary ended a second ago. Chair is the only one given no voter list, and
        // it is the one the Public Polls screen shows.
        return new String[]{
                poll(bob, "Chair", -60000, 2 * HOUR, List.of("Ann", "Bob"), null, null, false),
                poll(ann, "Treasurer", 2 * HOUR, 26 * HOUR, List.of("Cy", "Di"), null, List.of("bob@example.com"), true),
                poll(bob, "Secretary", -2000, -1000, List.of("Ed", "Flo"), null, List.of("ann@example.com"), false)};
    }

    @Test
    public void theThreeListsAreFilledFromTheServer() throws Exception {
        pollOfEachKind(logIn("ann@example.com"));
        Dashboard dashboard = dashboard();
        // dashboard() waits only for the active adapter, so the past list's first row is awaited
        // before any card is read.
        waitFor(() -> list(dashboard, R.id.rv_past).findViewHolderForAdapterPosition(0) != null);
        // Chair has two hours left and Treasurer two hours to begin, each shown with one decimal
        // place.
        assertEquals(List.of("Org of Chair", "Chair", " 2.0 hours left"), texts(list(dashboard, R.id.rv_active).getChildAt(0)));
        assertEquals(List.of("Org of Treasurer", "Treasurer", " 2.0 hours to begin"), texts(list(dashboard, R.id.rv_your).getChildAt(0)));
        // The control view shows only on a card in the user's own list.
        assertEquals(View.VISIBLE, list(dashboard, R.id.rv_your).getChildAt(0).findViewById(R.id.control).getVisibility());
        assertEquals(View.GONE, list(dashboard, R.id.rv_active).getChildAt(0).findViewById(R.id.control).getVisibility());
        assertEquals(List.of("Org of Secretary", "Secretary", " Poll has ended"), texts(list(dashboard, R.id.rv_past).getChildAt(0)));
        assertEquals(View.GONE, dashboard.findViewById(R.id.active_error).getVisibility());
    }

    @Test
    public void anEmptyDashboardSaysSo() throws Exception {
        String ann = logIn("ann@example.com");
        Dashboard dashboard = dashboard();
        TextView er2 = dashboard.findViewById(R.id.er2), er3 = dashboard.findViewById(R.id.er3);
        // With no polls at all, the active list shows its error and er3 takes the primary dark
        // colour, while the own-polls label and the past list are hidden.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.active_error).getVisibility());
        assertEquals(View.VISIBLE, er3.getVisibility());
        assertEquals(dashboard.getResources().getColor(R.color.colorPrimaryDark), er3.getCurrentTextColor());
        assertEquals(View.GONE, dashboard.findViewById(R.id.label_your).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.rv_past).getVisibility());

        // A new Dashboard is launched so the lists load again. One poll of ann's own moves the
        // colour onto er2, hides er3 and shows the own-polls label.
        poll(ann, "Treasurer", HOUR, 2 * HOUR, List.of("Cy", "Di"), null, List.of("bob@example.com"), false);
        Dashboard withOwnPoll = dashboard();
        er2 = withOwnPoll.findViewById(R.id.er2);
        assertEquals(withOwnPoll.getResources().getColor(R.color.colorPrimaryDark), er2.getCurrentTextColor());
        assertEquals(View.GONE, withOwnPoll.findViewById(R.id.er3).getVisibility());
        assertEquals(View.VISIBLE, withOwnPoll.findViewById(R.id.label_your).getVisibility());
    }

    @Test
    public void viewAllOpensTheListOrSaysThatItIsEmpty() throws Exception {
        pollOfEachKind(logIn("ann@example.com"));
        Dashboard dashboard = dashboard();
        dashboard.findViewById(R.id.view_public).performClick();
        ViewMore more = next(dashboard, ViewMore.class);
        assertEquals("Public Polls", ((TextView) more.findViewById(R.id.title)).getText().toString());
        assertEquals(1, more.adapter.getItemCount());
        assertEquals("Chair", more.polls.get(0).getPost());

        // After server.reset and a fresh log-in, View all on the past list must show the No polls
        // available dialog.
        server.reset();
        logIn("ann@example.com");
        dashboard.findViewById(R.id.view_past).performClick();
        next(dashboard, ViewMore.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No polls available", Shadows.shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aRefusedCallLeavesNoProgressDialogBehind() throws Exception {
        String ann = logIn("ann@example.com");
        pollOfEachKind(ann);
        Dashboard dashboard = dashboard();
        waitFor(() -> list(dashboard, R.id.rv_past).findViewHolderForAdapterPosition(0) != null);
        // Each action after the auth/logout call is wrapped in refused.
        call("GET", "auth/logout", null, ann);
        refused(() -> dashboard.findViewById(R.id.view_public).performClick());
        refused(() -> click(list(dashboard, R.id.rv_past), 0));
        dashboard.findViewById(R.id.more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the logout item, and the positive button of
        // the dialog that follows is then pressed.
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.logout));
        refused(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // No activity may have been started, so after the refused logout the user is still on the
        // Dashboard.
        assertNull(Shadows.shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void aCardClickRoutesToVotingAdminViewOrResult() throws Exception {
        String[] ids = pollOfEachKind(logIn("ann@example.com"));
        Dashboard dashboard = dashboard();

        // A card in the active list opens the voting screen with the id and candidate names in its
        // extras. An own card opens the admin view with its status text, and a past card opens
        // Result with where set to 0.
        click(list(dashboard, R.id.rv_active), 0);
        PollDetailed voting = next(dashboard, PollDetailed.class);
        assertEquals(ids[0], voting.getIntent().getStringExtra("id"));
        assertEquals(List.of("Ann", "Bob"), voting.getIntent().getStringArrayListExtra("candidates"));

        click(list(dashboard, R.id.rv_your), 0);
        PollFullDetails details = next(dashboard, PollFullDetails.class);
        assertEquals(ids[1], details.getIntent().getStringExtra("id"));
        // Treasurer starts two hours ahead, hence the status "Yet to be started".
        assertEquals("Yet to be started", details.getIntent().getStringExtra("status"));

        click(list(dashboard, R.id.rv_past), 0);
        Result result = next(dashboard, Result.class);
        assertEquals(0, result.getIntent().getIntExtra("where", -1));
        assertEquals("Secretary", result.getIntent().getStringExtra("post"));
    }
}
