/*
 * Shows the details of one poll, taken from the extras of the launching Intent, and offers
 * follow-up actions that each call the backend through APIURL's request queue. onCreate fills the
 * views and wires the click handlers. The status, pollType, votingType and controlled extras
 * decide which buttons stay visible. The three request methods share one pattern: a GET with an
 * x-auth header holding the stored user token, then a check of the "success" flag in the JSON
 * reply. On success they either open Result or ChangeTime, or update the vote count. A click
 * handler creates progressDialog before get_poll_result or get_poll_time runs, and each reply path
 * of those two methods dismisses it.
 */
package com.zenlavio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PollFullDetails extends AppCompatActivity {

    /**
     * Value views that onCreate fills from the extras. votersLabel, votersText and viewWeightsText
     * are hidden or shown depending on poll type and voting type.
     */
    TextView postText, orgText, voteCountText, statusText, candidatesText, pollTypeText, votersLabel, votersText,
            votingTypeText, viewWeightsText, viewResultText;
    /**
     * Header icons. The status and pollType extras can hide refresh, edit and the QR icon.
     */
    ImageView backButton, refreshButton, editButton, showQrButton;
    Animation rotateAnimation;
    /**
     * Supplies the token read into the x-auth header of every request this activity sends.
     */
    User user;
    /**
     * Both come from the extras. voters is filled only for polls that are not public, and is
     * forwarded to Result and VotersListFromDetails.
     */
    ArrayList<String> candidates, voters;
    /**
     * Per-rank vote weights, filled only for weighted polls and read by the weights dialog.
     */
    ArrayList<Integer> weights;
    /**
     * Stays null when the activity is started without extras.
     */
    Bundle intentExtras;
    /**
     * Replaced with a new dialog on each results or edit click, and dismissed by the matching
     * response callbacks.
     */
    ProgressDialog progressDialog;

    /**
     * Fetches the result of a finished poll and opens Result. It passes post, org, where=1, the
     * voters list (private polls only) and the reply's "data" object as a JSON string. If
     * intentExtras is null or empty, Result is still started, but without any of these extras.
     */
    private void get_poll_result(String url) {

        JSONObject postData = new JSONObject();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url, postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // A missing "success" key throws JSONException, which the catch below turns
                    // into a dismissed dialog and a toast.
                    boolean success = response.getBoolean("success");
                    if (success) {
                        Log.i("API response", "onResponse: " + "\n" + response);

                        Intent i = new Intent(PollFullDetails.this, Result.class);


                        if (intentExtras != null && !intentExtras.isEmpty()) {

                            i.putExtra("post", intentExtras.getString("post"));
                            i.putExtra("org", intentExtras.getString("org"));

                            i.putExtra("where", 1);
                            // compareTo(...) == 0 is used as string equality here and in the other
                            // pollType, status and votingType checks.
                            if (intentExtras.getString("pollType").compareTo("private") == 0) {
                                i.putStringArrayListExtra("voters", voters);
                            }

                            // getJSONObject throws when "data" is absent. Result is then not
                            // started, and the catch block handles the failure instead.
                            i.putExtra("json", response.getJSONObject("data").toString());
                        }

                        // Dismissed before startActivity so the spinner does not stay over this
                        // screen once Result opens.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        startActivity(i);
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(PollFullDetails.this, "Oops! Please try again later", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                    Toast.makeText(PollFullDetails.this, "Oops! Please try again later", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                error.printStackTrace();
                Toast.makeText(PollFullDetails.this, "Oops! Please try again later", Toast.LENGTH_SHORT).show();
            }
        }) {

            // The header map is built per request, so it picks up whatever token the user holds
            // when Volley sends it.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                header.put("x-auth", user.getUserDetails().get("token"));

                return header;
            }
        };

        // Returns at once. The listeners above run only when the reply or error arrives.
        APIURL.queue(this).add(jsonObjectRequest);
    }

    /**
     * Fetches the poll's current start and end times and opens ChangeTime. It copies post, org,
     * id, status and color from intentExtras and adds the two timespan values.
     */
    private void get_poll_time(String url) {

        JSONObject postData = new JSONObject();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url, postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        Log.i("API response", "onResponse: " + "\n" + response);
                        Intent changeTime = new Intent(PollFullDetails.this, ChangeTime.class);


                        changeTime.putExtra("post", intentExtras.getString("post"));
                        changeTime.putExtra("org", intentExtras.getString("org"));
                        changeTime.putExtra("id", intentExtras.getString("id"));
                        changeTime.putExtra("status", intentExtras.getString("status"));
                        changeTime.putExtra("color", intentExtras.getString("color"));

                        // Both times are read as longs from the nested "timespan" object. A
                        // missing or non-numeric value throws, so ChangeTime is not started and
                        // the catch shows a toast.
                        changeTime.putExtra("startTime", response.getJSONObject("timespan").getLong("startTime"));
                        changeTime.putExtra("endTime", response.getJSONObject("timespan").getLong("endTime"));

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        startActivity(changeTime);

                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(PollFullDetails.this, "Oops! Please try again", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The toast here comes before the stack trace is printed; the results method
                    // does these in the opposite order, with the same visible effect.
                    Toast.makeText(PollFullDetails.this, "Oops! Please try again", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                error.printStackTrace();
                Toast.makeText(PollFullDetails.this, "Oops! Please try again", Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                header.put("x-auth", user.getUserDetails().get("token"));

                return header;
            }
        };

        APIURL.queue(this).add(jsonObjectRequest);

    }

    /**
     * Views are bound first because every later branch sets visibility or listeners on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poll_full_details);

        // Built from the application context. Its token is read only later, inside each request's
        // getHeaders.
        user = new User(getApplicationContext());


        postText = findViewById(R.id.post);
        orgText = findViewById(R.id.org);
        voteCountText = findViewById(R.id.vcountans);
        statusText = findViewById(R.id.vstatusans);
        candidatesText = findViewById(R.id.vcandidatesans);
        pollTypeText = findViewById(R.id.vpolltypeans);
        votersLabel = findViewById(R.id.vvoters);
        votersText = findViewById(R.id.vvotersans);
        votingTypeText = findViewById(R.id.vvotingtypeans);
        viewWeightsText = findViewById(R.id.viewweights);
        viewResultText = findViewById(R.id.view_result);
        backButton = findViewById(R.id.back);
        refreshButton = findViewById(R.id.ref);
        editButton = findViewById(R.id.edit);
        showQrButton = findViewById(R.id.show_qr);

        Intent i = getIntent();
        // Fields and texts are filled only when extras are present and non-empty; otherwise
        // intentExtras keeps its null value.
        if (i != null && i.getExtras() != null && !i.getExtras().isEmpty()) {
            intentExtras = i.getExtras();

            Log.i("Bundle", "onCreate: " + intentExtras.toString());

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // The color extra must be a string Color.parseColor accepts, such as "#RRGGBB", or
                // this line throws IllegalArgumentException.
                window.setStatusBarColor(Color.parseColor(intentExtras.getString("color")));
            }

            postText.setText(intentExtras.getString("post"));
            orgText.setText(intentExtras.getString("org"));
            // getInt returns 0 when "count" is absent.
            voteCountText.setText(String.valueOf(intentExtras.getInt("count")));
            statusText.setText(intentExtras.getString("status"));
            // Past polls lose refresh, edit and QR; only the "view result" text is shown, and it
            // triggers the results request.
            if (intentExtras.getString("status").compareTo("Past") == 0) {
                refreshButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                showQrButton.setVisibility(View.GONE);
                viewResultText.setVisibility(View.VISIBLE);

                viewResultText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog = new ProgressDialog(PollFullDetails.this);
                        progressDialog.setTitle("Fetching Results");
                        progressDialog.setMessage("Fetching...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        get_poll_result(APIURL.url + "poll/result/" + intentExtras.getString("id") );
                    }
                });
            }
            // A poll that has not started keeps refresh and edit but hides the QR icon.
            if (intentExtras.getString("status").compareTo("Yet to be started") == 0) {
                showQrButton.setVisibility(View.GONE);
            }

            candidates = intentExtras.getStringArrayList("candidates");
            // Joins the candidates with newlines and no trailing newline. Every entry but the last
            // gets "\n" appended, then the last is added bare. For example, [A, B, C] becomes
            // "A\nB\nC". At least one candidate is required, because an empty list makes
            // subList(0, -1) throw.
            candidatesText.setText("");
            for (String s : candidates.subList(0, candidates.size() - 1)) {
                candidatesText.setText(candidatesText.getText().toString() + s + "\n");
            }
            candidatesText.setText(candidatesText.getText().toString() + candidates.get(candidates.size() - 1));

            // Public polls hide the voters row and the QR icon, and leave voters null.
            if (intentExtras.getString("pollType").compareTo("public") == 0) {
                votersLabel.setVisibility(View.GONE);
                votersText.setVisibility(View.GONE);
                showQrButton.setVisibility(View.GONE);

                pollTypeText.setText("Public");
            } else {
                pollTypeText.setText("Private");

                voters = intentExtras.getStringArrayList("voters");
            }

            if (intentExtras.getString("votingType").compareTo("weighted") == 0) {
                votingTypeText.setText("Weighted");
                viewWeightsText.setVisibility(View.VISIBLE);

                // The extra key is the singular "weight", stored as an integer list.
                weights = intentExtras.getIntegerArrayList("weight");
            } else {
                votingTypeText.setText("Normal");
                viewWeightsText.setVisibility(View.GONE);
            }

        }

        // Runs after the extras block. For private polls, the QR icon is hidden unless
        // "controlled" is true; getBoolean gives false when that key is absent. When controlled, a
        // listener opens QRCode with id and color. Setting the listener does not re-show an icon
        // already hidden by the status checks above.
        if (intentExtras.getString("pollType").compareTo("private") == 0) {
            if (!intentExtras.getBoolean("controlled")) {
                showQrButton.setVisibility(View.GONE);
            } else {
                showQrButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent showQrIntent = new Intent(PollFullDetails.this, QRCode.class);
                        showQrIntent.putExtra("id", intentExtras.getString("id"));
                        showQrIntent.putExtra("color", intentExtras.getString("color"));
                        startActivity(showQrIntent);
                    }
                });
            }

            // Tapping the voters value opens the full list, along with the color so the next
            // screen can match the theme.
            votersText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Log.d("chaaaala", "sas");
                    Intent j = new Intent(PollFullDetails.this, VotersListFromDetails.class);
                    j.putStringArrayListExtra("voters", voters);
                    j.putExtra("color", intentExtras.getString("color"));
                    startActivity(j);
                }
            });
        }

        // The weights dialog is built fresh on every click, so it always reflects the current
        // weights list.
        if (intentExtras.getString("votingType").compareTo("weighted") == 0) {
            viewWeightsText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Log.d("chala", "sas");
                    AlertDialog.Builder builder = new AlertDialog.Builder(PollFullDetails.this);

                    TableLayout weightTable = new TableLayout(PollFullDetails.this);

                    weightTable.setStretchAllColumns(true);
                    float density = getResources().getDisplayMetrics().density;

                    // Converts dp to pixels, rounding to nearest. At density 2.0, 26 dp gives
                    // 26*2+0.5 = 52.5, cast to 52 px. The vertical 5 dp gives 10.5, cast to 10 px.
                    int paddingDp = (int) (26 * density + 0.5f);
                    int paddingDpv = (int) (5 * density + 0.5f);
                    // Padding is left and vertical only; the right edge gets 0.
                    weightTable.setPadding(paddingDp, paddingDpv, 0, paddingDpv);

                    TableRow tableRow = new TableRow(PollFullDetails.this);
                    tableRow.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT));

                    TextView pref = new TextView(PollFullDetails.this);
                    pref.setText("Preference");
                    pref.setTypeface(null, Typeface.BOLD);
                    pref.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                    TextView weight = new TextView(PollFullDetails.this);
                    weight.setText("Weight");
                    weight.setTypeface(null, Typeface.BOLD);
                    weight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                    tableRow.addView(pref, 0);
                    tableRow.addView(weight, 1);
                    // The header row sits at index 0, which is why the data rows below are
                    // inserted at i + 1.
                    weightTable.addView(tableRow, 0);


                    // one row per preference rank with its weight
                    for (int i = 0; i < weights.size(); i++) {
                        tableRow = new TableRow(PollFullDetails.this);
                        tableRow.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT));

                        pref = new TextView(PollFullDetails.this);
                        // Ranks shown are 1-based: weights.get(0) appears as preference 1.
                        pref.setText(String.valueOf(i + 1));
                        pref.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                        weight = new TextView(PollFullDetails.this);
                        weight.setText(String.valueOf(weights.get(i)));
                        weight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                        tableRow.addView(pref, 0);
                        tableRow.addView(weight, 1);
                        weightTable.addView(tableRow, i + 1);
                    }

                    builder.setView(weightTable);
                    builder.setTitle("Vote Weights");

                    AlertDialog alert = builder.create();
                    // The dialog window exists once create() returns, so its background can be
                    // replaced before show().
                    alert.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.button_white));
                    alert.show();

                }
            });
        }

        // The edit click shows a non-cancelable dialog and requests the time data. ChangeTime
        // opens only after a successful reply.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = new ProgressDialog(PollFullDetails.this);
                progressDialog.setTitle("Fetching Time Details");
                progressDialog.setMessage("Fetching...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                get_poll_time(APIURL.url + "poll/time/" + intentExtras.getString("id"));
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        // Loaded once and reused on each refresh click. The listener methods do nothing; the spin
        // is stopped by refresh_count's callbacks calling setAnimation(null).
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshButton.startAnimation(rotateAnimation);
                // No progress dialog on refresh; the spinning icon is the only sign that a request
                // is running.
                refresh_count(APIURL.url + "poll/count/" + intentExtras.getString("id"));
            }
        });

    }

    /**
     * Refreshes the vote count shown for this poll from the reply's "voteCount". Failures are
     * silent: no toast and no dialog, only a logged stack trace. In every case the refresh spin is
     * cleared.
     */
    public void refresh_count(String url) {

        JSONObject postData = new JSONObject();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url, postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        Log.i("API response", "onResponse: " + "\n" + response);
                        // Updated only when success is true. A false flag leaves the old count
                        // unchanged.
                        voteCountText.setText(String.valueOf(response.getInt("voteCount")));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Placed after the try/catch so it runs on success, on a false flag and on a parse
                // error alike.
                refreshButton.setAnimation(null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                refreshButton.setAnimation(null);
                error.printStackTrace();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                header.put("x-auth", user.getUserDetails().get("token"));

                return header;
            }
        };

        APIURL.queue(this).add(jsonObjectRequest);
    }
}
