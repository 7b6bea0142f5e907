/*
 * Shows a poll's candidates from the intent extras and casts a ranked vote. onCreate resets the
 * static selection state before creating CandidateAdapter, so picks from a previous poll do not
 * carry over. The vote button reads that state, asks for a booth code first when the poll is
 * controlled, and then builds the ranked list in send_vote. ChangeTime.send posts the list, and
 * only a success closes the screen.
 */
package com.zenlavio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;


import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The voting screen. CandidateAdapter records the picks in the statics below: selectionOrder holds
 * each candidate's rank, 0 while it is not picked.
 */
public class PollDetailed extends AppCompatActivity {

    /**
     * These are static, so every instance of this screen and the adapter share them. onCreate must
     * reset them before the adapter is attached.
     */
    static int selectedCount, maxSelections;
    static int[] selectionOrder;
    static String selectedColor;

    TextView postText, orgText, creatorText;
    RecyclerView candidateList;
    Button voteButton;
    ArrayList<String> candidates;
    Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poll_detailed);

        extras = getIntent().getExtras();
        candidates = extras.getStringArrayList("candidates");

        selectedCount = 0;
        // A weighted poll with selection 2 allows two ranked picks. Any other voting type,
        // including a missing one, allows one.
        maxSelections = "weighted".equals(extras.getString("votingType")) ? extras.getInt("selection") : 1;
        // Indexed like candidates, so slot i holds the rank of the i-th name. A new int array is
        // all zeros, meaning nothing is picked yet.
        selectionOrder = new int[candidates.size()];
        selectedColor = extras.getString("color");

        postText = findViewById(R.id.post);
        orgText = findViewById(R.id.org);
        creatorText = findViewById(R.id.c_email);
        candidateList = findViewById(R.id.rv);
        voteButton = findViewById(R.id.vote);

        postText.setText(extras.getString("post"));
        orgText.setText(extras.getString("org"));
        // Without a creator e-mail the line is hidden instead of reading "Created by null".
        if (extras.getString("c_email") != null) {
            creatorText.setText("Created by " + extras.getString("c_email"));
        } else {
            creatorText.setVisibility(View.GONE);
        }

        candidateList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        candidateList.setAdapter(new CandidateAdapter(this, candidates));

        voteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No request is sent until at least one candidate is picked.
                if (selectedCount == 0) {
                    Toast.makeText(PollDetailed.this, "Select a candidate first", Toast.LENGTH_SHORT).show();
                } else if (extras.getBoolean("controlled")) {
                    final EditText codeInput = new EditText(PollDetailed.this);
                    new AlertDialog.Builder(PollDetailed.this)
                            .setTitle("Booth Code")
                            .setMessage("Enter the code shown at the booth")
                            .setView(codeInput)
                            .setPositiveButton("Vote", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    send_vote(codeInput.getText().toString().trim());
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                } else {
                    send_vote(null);
                }
            }
        });
    }

    private void send_vote(String code) {
        JSONObject body = new JSONObject();
        try {
            JSONArray votes = new JSONArray();
            // Collects names in rank order by scanning every slot for ranks 1 up to selectedCount,
            // so a rank above selectedCount is never sent. Example: candidates A, B, C with
            // selectionOrder {0, 2, 1} and selectedCount 2 give ["C", "B"].
            for (int rank = 1; rank <= selectedCount; rank++) {
                for (int i = 0; i < selectionOrder.length; i++) {
                    if (selectionOrder[i] == rank) votes.put(candidates.get(i));
                }
            }
            body.put("votes", votes);
            // putOpt skips a null value, so an uncontrolled vote has no code key at all. A
            // controlled vote sends the trimmed text, which may be empty.
            body.putOpt("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ChangeTime.send(this, APIURL.url + "poll/vote/" + extras.getString("id"), body, "Your vote has been cast");
    }
}
