/*
 * Drives the poll-creation screen under Robolectric, page by page, against a freshly reset API
 * server, then checks what was published through the server's own endpoints. setUp logs the app in
 * as Ann and launches the screen; the helpers type into fields, click and then flush the main
 * looper, write spreadsheets into external storage, route them through the file picker, and read
 * poll details back. Progress is read from the pager's current item: 0 holds title and times, 1
 * candidates and voters, 2 the settings, and 3 is reached after a successful publish. Some
 * assertions read static fields on NewPoll, such as poll and candidateNames.
 */
package com.zenlavio;

import static com.zenlavio.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.nbsp.materialfilepicker.FilePickerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewPollTest {

    /**
     * Ann's token, used for direct server calls that inspect what the screen published.
     */
    String token;
    NewPoll newPoll;

    @Before
    public void setUp() throws Exception {
        resetServer();
        token = logIn("ann@example.com");
        // Granted before launch, so that the upload steps can reach the spreadsheets written to
        // external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        newPoll = launch(NewPoll.class, null);
        // The helpers look up views on the live activity, so the test waits until the publish
        // button is in the view tree.
        waitFor(() -> newPoll.findViewById(R.id.publish) != null);
    }

    private void click(int id) {
        newPoll.findViewById(id).performClick();
        // Idling runs the work the click posted, such as page changes, dialogs and toasts, before
        // the next assertion reads them.
        shadowOf(newPoll.getMainLooper()).idle();
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private void type(int id, String text) {
        ((EditText) newPoll.findViewById(id)).setText(text);
    }

    private int page() {
        // Reads the pager through a static accessor on NewPollAdapter.
        return NewPollAdapter.getPager().getCurrentItem();
    }

    /**
     * Fills only the title and organisation and keeps the default times, which the test expects to
     * pass and lead to page 1.
     */
    private void firstStep() {
        type(R.id.poll_title, "Chair");
        type(R.id.poll_org, "Club");
        click(R.id.next);
        assertEquals(1, page());
    }

    /**
     * Each name is typed into the field and added with its own click; blank and repeated names are
     * still sent, and the app's handling of them is checked in theStepsRefuseWhatIsMissingOrWrong.
     */
    private void addCandidates(String... names) {
        for (String name : names) {
            type(R.id.text_add_candidate, name);
            click(R.id.add_button);
        }
    }

    /**
     * Writes a one-sheet workbook with one text cell per entry, and sheet row i taken from
     * rows[i].
     */
    private static void xlsx(String name, String[]... rows) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook();
             FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), name))) {
            Sheet sheet = book.createSheet();
            for (int i = 0; i < rows.length; i++) {
                // An empty array leaves its row out entirely, so {a},{b},{},{d} yields rows 0, 1
                // and 3, with a gap at 2.
                if (rows[i].length == 0) continue; // a blank row
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) row.createCell(j).setCellValue(rows[i][j]);
            }
            book.write(out);
        }
    }

    /** Opens the file picker with the view, chooses the file and hands the result back. */
    private void upload(int trigger, String file) {
        click(trigger);
        // The trigger must have started an activity for result; its intent is reused to launch the
        // picker and to address the result.
        ShadowActivity.IntentForResult request = shadowOf(newPoll).getNextStartedActivityForResult();
        FilePickerActivity picker = launch(FilePickerActivity.class, request.intent);
        // The picker's file list is taken as the first child of its content view.
        ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < files.getCount(); i++) {
            // Compares each list entry with the bare file name and clicks the match, which sets
            // the picker's result.
            if (files.getItemAtPosition(i).equals(file)) files.performItemClick(null, i, i);
        }
        // Hands the picker's result code and intent back to NewPoll, as the framework would on
        // returning from the picker.
        shadowOf(newPoll).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Publishing asks for the password in a dialog; "secret" matches the password that
     * Harness.account signs every account up with.
     */
    private void publish(String password) {
        click(R.id.publish);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pwd)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private JSONObject about(String id) throws Exception {
        return call("GET", "poll/about/" + id, null, token).getJSONObject("data");
    }

    private View weightRow(int position) {
        RecyclerView rows = newPoll.findViewById(R.id.rv_weights);
        // Idling first lets the RecyclerView bind its rows after the previous click; otherwise the
        // holder lookup can return null.
        shadowOf(newPoll.getMainLooper()).idle();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Looks the row up again after the click, so the text is read from the view bound after the
     * change.
     */
    private String weightAfter(int position, int button) {
        weightRow(position).findViewById(button).performClick();
        return ((android.widget.TextView) weightRow(position).findViewById(R.id.weight)).getText().toString();
    }

    @Test
    public void aNormalPublicPollIsPublishedAsSent() throws Exception {
        firstStep();
        addCandidates("Ann", "Bob");
        click(R.id.radio_public);
        click(R.id.customize_settings);
        assertEquals(2, page());
        publish("secret");
        // Page 3 is reached only once the server has accepted the poll, so waiting for it also
        // waits for the request.
        waitFor(() -> page() == 3);

        // After the reset this is Ann's only poll, so the first card is the one just published.
        JSONObject card = call("GET", "poll/personal/all", null, token).getJSONArray("polls").getJSONObject(0);
        assertEquals("Chair", card.getString("title"));
        assertEquals("Club", card.getString("organisation"));
        // The start time sent must equal the one held in NewPoll.poll.
        assertEquals(NewPoll.poll.getStartTime(), card.getJSONObject("timespan").getLong("startTime"));
        JSONObject data = about(card.getString("id"));
        assertEquals("[\"Ann\",\"Bob\"]", data.getJSONArray("candidates").toString());
        assertEquals("public", data.getString("type"));
        assertEquals("normal", data.getString("votingType"));

        // The test expects view_poll to open the poll's details by id and to finish the creation
        // screen.
        click(R.id.view_poll);
        PollFullDetails details = next(newPoll, PollFullDetails.class);
        assertEquals(card.getString("id"), details.getIntent().getStringExtra("id"));
        assertTrue(newPoll.isFinishing());
    }

    @Test
    public void aWeightedPrivateControlledPollTakesImportedListsAndEditedWeights() throws Exception {
        // Four candidates and two voters, one name per row, read from the two uploaded files.
        xlsx("names.xlsx", new String[]{"Ann"}, new String[]{"Bob"}, new String[]{"Cy"}, new String[]{"Di"});
        xlsx("voters.xlsx", new String[]{"bob@example.com"}, new String[]{"cy@example.com"});
        firstStep();
        upload(R.id.candidates_list, "names.xlsx");
        upload(R.id.select, "voters.xlsx");
        click(R.id.radio_controlled);
        click(R.id.customize_settings);
        // Traced from the assertions of both weight tests: with four candidates the rows start at
        // 5, 3 and 1, so one minus on the first row gives 4 and the weights sent are [4,3,1].
        click(R.id.radio_weighted);
        click(R.id.add_more);
        assertEquals("4", weightAfter(0, R.id.minus));
        publish("secret");
        waitFor(() -> page() == 3);

        String id = call("GET", "poll/personal/all", null, token).getJSONArray("polls").getJSONObject(0).getString("id");
        JSONObject data = about(id);
        assertEquals("[\"Ann\",\"Bob\",\"Cy\",\"Di\"]", data.getJSONArray("candidates").toString());
        assertEquals("[\"bob@example.com\",\"cy@example.com\"]", data.getJSONArray("voters").toString());
        assertEquals("private", data.getString("type"));
        assertEquals("[4,3,1]", data.getJSONArray("weights").toString());
        // A controlled poll must answer the code request for its id.
        assertTrue(call("GET", "poll/controlled/code/" + id, null, token).getBoolean("success"));
    }

    @Test
    public void theStepsRefuseWhatIsMissingOrWrong() throws Exception {
        // With nothing filled in, the first check reported is the missing title.
        click(R.id.next);
        assertEquals("Enter the title", ShadowToast.getTextOfLatestToast());
        type(R.id.poll_title, "Chair");
        type(R.id.poll_org, "Club");
        // Start five minutes ahead and end an hour before it, which must keep the pager on page 0.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 5);
        Calendar before = (Calendar) soon.clone();
        before.add(Calendar.HOUR_OF_DAY, -1);
        pickTime(newPoll, R.id.From, soon);
        pickTime(newPoll, R.id.To, before);
        click(R.id.next);
        assertEquals("The end must be after the start", ShadowToast.getTextOfLatestToast());
        assertEquals(0, page());
        // Moving the end to the start plus one hour makes the times valid.
        soon.add(Calendar.HOUR_OF_DAY, 1);
        pickTime(newPoll, R.id.To, soon);
        click(R.id.next);
        assertEquals(1, page());

        // A row with two cells is not the one-column format, so the whole file is refused.
        xlsx("two.xlsx", new String[]{"Ann", "Bob"});
        addCandidates("Zed");
        upload(R.id.candidates_list, "two.xlsx");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid Excel Format"));
        assertFalse(newPoll.findViewById(R.id.remove_button).isEnabled());
        // Together with the assertion below, the blank name, the repeated Ann and the earlier Zed
        // are all expected to be absent from the final list.
        addCandidates("Ann", " ", "Ann");
        click(R.id.radio_public);
        assertFalse(newPoll.findViewById(R.id.customize_settings).isEnabled());
        addCandidates("Bob");
        click(R.id.customize_settings);
        assertEquals(List.of("Ann", "Bob"), NewPoll.candidateNames);

        // The start is still only five minutes away, under the ten-minute minimum that the alert
        // states.
        click(R.id.publish);
        assertEquals("Start Time of your poll should ATLEAST be 10 minutes after Current Time during Publishing the poll.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Moving the start an hour ahead clears that check, so the wrong password is the only
        // remaining fault and the pager must stay on page 2.
        NewPoll.poll.setStartTime(System.currentTimeMillis() + 3600 * 1000);
        publish("wrong");
        waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, page());
    }

    @Test
    public void aVoterFileWithABlankRowIsRefusedWhole() throws Exception {
        // The blank third row splits the list; the test expects the file to be refused as a whole,
        // not truncated at the gap.
        xlsx("gap.xlsx", new String[]{"bob@example.com"}, new String[]{"cy@example.com"}, new String[0], new String[]{"dan@example.com"});
        firstStep();
        addCandidates("Ann", "Bob");
        upload(R.id.select, "gap.xlsx");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid Excel Format"));
        assertFalse(newPoll.findViewById(R.id.customize_settings).isEnabled());
    }

    @Test
    public void theWeightsEditorKeepsWithinItsLimits() throws Exception {
        firstStep();
        addCandidates("Ann", "Bob", "Cy", "Di");
        click(R.id.radio_public);
        click(R.id.customize_settings);
        click(R.id.radio_weighted);
        // With four candidates the editor starts at two rows: removing is off, and one added row
        // reaches the limit, so a further click adds nothing.
        assertFalse(newPoll.findViewById(R.id.remove_more).isEnabled());
        click(R.id.add_more);
        assertFalse(newPoll.findViewById(R.id.add_more).isEnabled());
        click(R.id.add_more);
        assertEquals(3, ((RecyclerView) newPoll.findViewById(R.id.rv_weights)).getAdapter().getItemCount());

        // The first row starts at 5, equal to n+1 for n = 4, so plus leaves it at 5 and shows the
        // limit alert.
        assertEquals("5", weightAfter(0, R.id.plus));
        assertEquals("Maximum weight can't exceed n+1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The third row starts at 1, the floor, so minus leaves it there.
        assertEquals("1", weightAfter(2, R.id.minus));
        // The second row climbs 3, 4, 5 and then stays at the cap of 5.
        assertEquals("4", weightAfter(1, R.id.plus));
        assertEquals("5", weightAfter(1, R.id.plus));
        assertEquals("5", weightAfter(1, R.id.plus));
        assertEquals("2", weightAfter(2, R.id.plus));
        click(R.id.remove_more);
        assertEquals(2, ((RecyclerView) newPoll.findViewById(R.id.rv_weights)).getAdapter().getItemCount());
    }

    @Test
    public void theTypeFollowsThePublicBoxAndTheWeightButtonsKeepTheirStateAcrossPages() throws Exception {
        xlsx("voters.xlsx", new String[]{"bob@example.com"}, new String[]{"cy@example.com"});
        firstStep();
        addCandidates("Ann", "Bob", "Cy", "Di");
        upload(R.id.select, "voters.xlsx");
        // Voters were uploaded, but the public box is what decides the type.
        click(R.id.radio_public);
        click(R.id.customize_settings);
        assertEquals("public", NewPoll.poll.getVoteType());

        click(R.id.radio_weighted);
        // Round 0 starts at two rows (add on, remove off) and round 1 at three (add off, remove
        // on); leaving with img_cross to page 1 and coming back must leave both buttons as they
        // were.
        for (int round = 0; round < 2; round++) {
            Button add = newPoll.findViewById(R.id.add_more), remove = newPoll.findViewById(R.id.remove_more);
            assertEquals(round == 1, !add.isEnabled());
            assertEquals(round == 0, !remove.isEnabled());
            click(R.id.img_cross);
            assertEquals(1, page());
            click(R.id.customize_settings);
            assertEquals(round == 1, !add.isEnabled());
            assertEquals(round == 0, !remove.isEnabled());
            click(R.id.add_more);
        }
    }
}
