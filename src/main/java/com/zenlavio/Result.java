/*
 * Shows the outcome of one poll from a JSON string passed in the launching intent's extras, along
 * with post and organisation labels. onCreate parses the JSON, pairs each candidate name with its
 * entry in voterDetails, tracks the highest totalScore, and hands the pairs to ResultAdapter for a
 * vertical list. The poll's type and votingType, together with the integer extra where, decide
 * which labels show and whether the voter list can be opened in VotersListFromDetails. They also
 * decide whether a tap on the weights label opens a dialog tabling each preference's weight. A
 * missing or mistyped JSON field stops setup at that point and leaves the rest of the screen
 * unfilled.
 */
package com.zenlavio;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Result extends AppCompatActivity {

    TextView postText,
            orgText,
            voteCountText,
            pollTypeText,
            votersLabel,
            votersAnswerText,
            votingTypeText,
            viewWeightsText;
    ImageView backButton;

    Bundle extras;

    /**
     * Voter names from the extras; set only for a private poll opened with where equal to 1, the
     * same case in which the voters label gets its click listener.
     */
    ArrayList<String> voters;
    /**
     * Weight per preference rank, read from the JSON weights array; stays null unless votingType
     * is weighted, and the adapter reads it only in that case.
     */
    ArrayList<Integer> weights;

    RecyclerView recyclerView;
    ResultAdapter adapter;

    /**
     * Each candidate name paired with its voterDetails object, in the order of the candidates
     * array; the adapter keeps this same list object.
     */
    List<Pair<String, JSONObject>> candidatePairs;

    /**
     * Highest totalScore over all candidates; the adapter highlights every card whose score equals
     * it, so ties highlight several cards, and because it starts at 0, scores of 0 and 0 highlight
     * both cards.
     */
    int maxScore = 0;
    /**
     * Sum of the candidates' totalVotes, built in the same loop as maxScore.
     */
    int totalVotes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        postText = findViewById(R.id.post);
        orgText = findViewById(R.id.org);
        voteCountText = findViewById(R.id.vcountans);
        pollTypeText = findViewById(R.id.vpolltypeans);
        votersLabel = findViewById(R.id.vvoters);
        votersAnswerText = findViewById(R.id.vvotersans);
        votingTypeText = findViewById(R.id.vvotingtypeans);
        viewWeightsText = findViewById(R.id.viewweights);
        backButton = findViewById(R.id.back);

        recyclerView = findViewById(R.id.rv);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // Without extras nothing is parsed and the screen keeps its layout defaults.
        if(getIntent()!=null && getIntent().getExtras()!=null)
        {
            if(!getIntent().getExtras().isEmpty()) {

                extras = getIntent().getExtras();
                Log.i("Bundle", "onCreate: " + extras.toString());


                postText.setText(extras.getString("post"));
                orgText.setText(extras.getString("org"));

                // Reset before the loop so the maximum and the sum come only from this intent's
                // candidates.
                maxScore=0;
                totalVotes = 0;

                candidatePairs = new ArrayList<>();

                try {
                    JSONObject json = new JSONObject(extras.getString("json"));

                    JSONObject voterDetails = json.getJSONObject("voterDetails");
                    JSONArray candidates = json.getJSONArray("candidates");
                    // The winner array is not read further, but getJSONArray throws JSONException
                    // when it is absent, which skips everything after it.
                    json.getJSONArray("winner");



                    // Example: candidates [A, B] with totalScore 5 and 8 and totalVotes 3 and 4
                    // give maxScore 8 and totalVotes 7; a name missing from voterDetails throws
                    // and ends parsing here.
                    for (int i = 0 ; i < candidates.length() ; i++){
                        Pair<String, JSONObject> pair = new Pair<>(candidates.getString(i),voterDetails.getJSONObject(candidates.getString(i)));
                        candidatePairs.add(pair);
                        maxScore = Math.max(maxScore,voterDetails.getJSONObject(candidates.getString(i)).getInt("totalScore"));
                        totalVotes += voterDetails.getJSONObject(candidates.getString(i)).getInt("totalVotes");
                    }

                    voteCountText.setText(String.valueOf(json.getInt("voteCount")));

                    // getInt returns 0 when where is absent, so a missing extra also hides the
                    // voter row.
                    if(extras.getInt("where")==0){
                        votersLabel.setVisibility(View.GONE);
                        votersAnswerText.setVisibility(View.GONE);
                    }

                    // compareTo equal to 0 means the strings are equal; any type other than public
                    // is labelled Private.
                    if(json.getString("type").compareTo("public")==0){
                        votersLabel.setVisibility(View.GONE);
                        votersAnswerText.setVisibility(View.GONE);
                        pollTypeText.setText("Public");
                    }
                    else{
                        pollTypeText.setText("Private");
                        // For a private poll the voter row stays visible unless where is 0, but
                        // only where equal to 1 supplies the list and, further down, the click
                        // handler.
                        if(extras.getInt("where")==1) {
                            voters = extras.getStringArrayList("voters");
                        }
                    }


                    if(json.getString("votingType").compareTo("weighted")==0){
                        votingTypeText.setText("Weighted");

                        viewWeightsText.setVisibility(View.VISIBLE);

                        weights = new ArrayList<>();

                        // The weights array is fetched again on every pass; position i holds the
                        // weight for preference i + 1.
                        for(int i = 0; i<json.getJSONArray("weights").length(); i++){
                            weights.add(json.getJSONArray("weights").getInt(i));
                        }

                    }
                    else{
                        votingTypeText.setText("Normal");
                        viewWeightsText.setVisibility(View.GONE);
                    }

                    Log.i("final debug", "onCreate: "+candidatePairs);

                    recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayout.VERTICAL,false));
                    recyclerView.setHasFixedSize(true);
                    // weights goes in on both branches; with the false flag it may be null, which
                    // does not matter because the adapter reads it only when the flag is true.
                    if(json.getString("votingType").compareTo("weighted")==0)
                        adapter = new ResultAdapter(this, candidatePairs, maxScore, weights,true);
                    else
                        adapter = new ResultAdapter(this, candidatePairs, maxScore, weights,false);

                    recyclerView.setAdapter(adapter);

                    // Registered under the same condition that filled voters, so the list handed
                    // to the next screen is the one taken from the extras.
                    if(json.getString("type").compareTo("private")==0&&extras.getInt("where")==1){
                        votersAnswerText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d("chaaaala", "sas");
                                Intent intent = new Intent(Result.this,VotersListFromDetails.class);
                                intent.putStringArrayListExtra("voters",voters);
                                intent.putExtra("color","#707070");
                                startActivity(intent);

                            }
                        });
                    }


                    if(json.getString("votingType").compareTo("weighted")==0) {
                        viewWeightsText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d("chala", "sas");
                                AlertDialog.Builder builder = new AlertDialog.Builder(Result.this);
                                TableLayout table = new TableLayout(Result.this);
                                table.setStretchAllColumns(true);

                                int paddingTop;
                                float density = getResources().getDisplayMetrics().density;
                                // Converts 5dp to pixels and rounds to nearest: at density 2.0, 5
                                // * 2.0 + 0.5 = 10.5 truncates to 10, and 26dp gives 52.5, so 52.
                                paddingTop = (int) (5 * density + 0.5f);
                                int paddingLeft = (int) (26 * density + 0.5f);
                                table.setPadding(paddingLeft, paddingTop, 0, paddingTop);

                                TableRow headerRow = new TableRow(Result.this);
                                TableRow.LayoutParams layoutParamsHeader = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
                                headerRow.setLayoutParams(layoutParamsHeader);

                                TextView preferenceTitle = new TextView(Result.this);
                                preferenceTitle.setText("Preference");
                                preferenceTitle.setTypeface(null, Typeface.BOLD);
                                preferenceTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);


                                TextView weightTitle = new TextView(Result.this);
                                weightTitle.setText("Weight");
                                weightTitle.setTypeface(null, Typeface.BOLD);
                                weightTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                                headerRow.addView(preferenceTitle, 0);

                                headerRow.addView(weightTitle, 1);

                                // The header takes index 0, so each weight row is added at i + 1.
                                table.addView(headerRow, 0);

                                for (int i = 0; i < weights.size(); i++) {
                                    TableRow row = new TableRow(Result.this);
                                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
                                    row.setLayoutParams(layoutParams);

                                    TextView preference = new TextView(Result.this);
                                    preference.setText(String.valueOf(i + 1));
                                    preference.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                                    TextView weight = new TextView(Result.this);
                                    weight.setText(String.valueOf(weights.get(i)));
                                    weight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                                    row.addView(preference, 0);
                                    row.addView(weight, 1);
                                    table.addView(row, i + 1);
                                }

                                builder.setView(table);
                                builder.setTitle("Vote Weights");
                                AlertDialog dialog = builder.create();
                                // The dialog window exists once create() has run, so its
                                // background is swapped before show().
                                dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.button_white));
                                dialog.show();

                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }

    }
}
