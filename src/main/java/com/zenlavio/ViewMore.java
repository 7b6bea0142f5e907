/*
 * Shows a two-column staggered grid of poll cards built from the JSON array in the intent's "json"
 * extra. The "type" extra ("public", "personal" or "past") picks the title, which polls are kept
 * and how the adapter is built. Public and personal lists drop ended polls; running ones carry the
 * hours left, and upcoming ones carry -2 plus the hours until start. Past lists keep every entry.
 * If no poll is collected, a dialog that can't be cancelled says so and then leaves the screen,
 * and a scroll listener calls updateRecyclerView when a drag reaches the end of the grid.
 */
package com.zenlavio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewMore extends AppCompatActivity {

    RecyclerView recyclerView;
    PollCardAdapter adapter;
    TextView titleView;
    List<Poll> polls;
    ImageView backButton;
    Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_more);
        recyclerView = findViewById(R.id.rv);
        titleView = findViewById(R.id.title);
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        recyclerView.setHasFixedSize(true);
        // Two columns laid out vertically; items fill whichever column is shorter.
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only a finger drag re-arms the end-of-list check. A fling that continues after a
                // check has fired will not fire it again.
                if(newState==RecyclerView.SCROLL_STATE_DRAGGING)
                    userScrolled = true;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView,dx,dy);
                visibleCount = layoutManager.getChildCount();
                totalCount = layoutManager.getItemCount();

                // Passing null makes the manager allocate an array with one entry per column; only
                // the first column's first visible item is used.
                int[] result = layoutManager.findFirstVisibleItemPositions(null);
                if (result != null && result.length > 0) {
                    firstVisiblePosition = result[0];
                }
                // The end is reached when visible children plus the first visible position equals
                // the item count, e.g. 6 visible starting at position 14 with 20 items.
                // userScrolled is cleared so that another drag is needed before the next call.
                if(userScrolled && visibleCount + firstVisiblePosition == totalCount){
                    userScrolled = false;
                    updateRecyclerView();
                }
            }
        });
        polls = new ArrayList<Poll>();
        // Polls are parsed only when the intent carries a non-empty bundle of extras.
        if (!getIntent().getExtras().isEmpty()) {
            extras = getIntent().getExtras();
            try {
                JSONArray jsonArray = new JSONArray(extras.getString("json"));
                if(extras.getString("type").compareTo("public")==0){
                    titleView.setText("Public Polls");
                    for (int i=0;i<jsonArray.length();i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Skips polls whose end time has already passed.
                        if(System.currentTimeMillis() > jsonObject.getJSONObject("timespan").getLong("endTime"))
                            continue;
                        // Milliseconds divided by 3,600,000 give hours, e.g. an end 5,400,000 ms
                        // away gives 1.5. startRem is negative once a poll has started, and is
                        // used only in the upcoming branch.
                        double rem = ((double) (jsonObject.getJSONObject("timespan").getLong("endTime") - System.currentTimeMillis()))/(3600*1000);
                        double startRem = ((double) (jsonObject.getJSONObject("timespan").getLong("startTime") - System.currentTimeMillis())) / (3600 * 1000);
                        if(System.currentTimeMillis() >= jsonObject.getJSONObject("timespan").getLong("startTime"))
                            polls.add(new Poll(jsonObject.getString("id"),jsonObject.getString("organisation"),jsonObject.getString("title"),rem,jsonObject.getString("color"),jsonObject.getJSONObject("timespan").getLong("startTime"),jsonObject.getJSONObject("timespan").getLong("endTime"),jsonObject.getBoolean("controlled")));
                        else
                            // not started yet: -2 marks an upcoming poll, startRem holds hours until start
                            polls.add(new Poll(jsonObject.getString("id"),jsonObject.getString("organisation"),jsonObject.getString("title"),-2.0,jsonObject.getString("color"),jsonObject.getJSONObject("timespan").getLong("startTime"),jsonObject.getJSONObject("timespan").getLong("endTime"),startRem,jsonObject.getBoolean("controlled")));
                    }
                    // Built with the three-argument constructor; the personal branch adds a
                    // trailing true.
                    adapter = new PollCardAdapter(this,this,polls);
                }
                else if(extras.getString("type").compareTo("personal")==0){
                    titleView.setText("Your Polls");
                    // Filters and converts times exactly as the public branch does.
                    for (int i=0;i<jsonArray.length();i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Logs each raw poll object before filtering.
                        Log.i("API response", "onResponse: "+"\n"+jsonObject);
                        if(System.currentTimeMillis() > jsonObject.getJSONObject("timespan").getLong("endTime"))
                            continue;
                        double rem = ((double) (jsonObject.getJSONObject("timespan").getLong("endTime") - System.currentTimeMillis()))/(3600*1000);
                        double startRem = ((double) (jsonObject.getJSONObject("timespan").getLong("startTime") - System.currentTimeMillis())) / (3600 * 1000);
                        Log.i("API dash", "onCreate: "+"\n"+System.currentTimeMillis()+" < "+jsonObject.getJSONObject("timespan").getLong("startTime"));
                        if(System.currentTimeMillis() >= jsonObject.getJSONObject("timespan").getLong("startTime"))
                            polls.add(new Poll(jsonObject.getString("id"),jsonObject.getString("organisation"),jsonObject.getString("title"),rem,jsonObject.getString("color"),jsonObject.getJSONObject("timespan").getLong("startTime"),jsonObject.getJSONObject("timespan").getLong("endTime"),jsonObject.getBoolean("controlled")));
                        else
                            polls.add(new Poll(jsonObject.getString("id"),jsonObject.getString("organisation"),jsonObject.getString("title"),-2.0,jsonObject.getString("color"),jsonObject.getJSONObject("timespan").getLong("startTime"),jsonObject.getJSONObject("timespan").getLong("endTime"),startRem,jsonObject.getBoolean("controlled")));
                    }
                    // Same poll list shape as public, but the adapter is given an extra true
                    // argument.
                    adapter = new PollCardAdapter(this,this,polls,true);
                }
                else if(extras.getString("type").compareTo("past")==0){
                    titleView.setText("Past Polls");
                    for (int i=0;i<jsonArray.length();i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Here rem is the poll's full length in milliseconds, not hours, e.g.
                        // start 0 and end 3,600,000 give 3,600,000.0. It becomes -1 once the end
                        // time has passed.
                        double rem = jsonObject.getJSONObject("timespan").getLong("endTime")-jsonObject.getJSONObject("timespan").getLong("startTime");
                        if(System.currentTimeMillis() > jsonObject.getJSONObject("timespan").getLong("endTime"))
                            rem = -1;
                        // Uses the shorter Poll constructor, which takes "owner" instead of the
                        // colour and the raw start and end times.
                        polls.add(new Poll(jsonObject.getString("id"),jsonObject.getString("organisation"),jsonObject.getString("title"),rem,jsonObject.getString("owner"),jsonObject.getBoolean("controlled")));
                    }
                    adapter = new PollCardAdapter(this,this,polls);
                }
            } catch (JSONException e) {
                // A missing field or a malformed array stops parsing here. Polls added so far stay
                // in the list, and the adapter is left as it was.
                e.printStackTrace();
            }
        }
        recyclerView.setAdapter(adapter);
        // Covers an empty array, a list where every poll has ended, and a parse failure before the
        // first poll. Pressing Ok dismisses the dialog and then leaves the screen.
        if(polls.size()==0){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Info").setCancelable(false).setMessage("No polls available").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onBackPressed();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Starts true, so the first time the end is reached can trigger an update without a prior
     * drag.
     */
    private boolean userScrolled = true;
    /**
     * Refreshed on every onScrolled call and read only by the end-of-list check.
     */
    int visibleCount, totalCount, firstVisiblePosition;

    /**
     * Called from the scroll listener at the end of the grid. It writes a log entry and leaves
     * polls and the adapter unchanged.
     */
    public void updateRecyclerView(){
        Log.i("update", "updateRecyclerView: krdo");
    }
}
