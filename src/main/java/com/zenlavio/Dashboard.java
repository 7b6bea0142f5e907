/*
 * Shows a dashboard of poll cards in three horizontal lists (active, personal and past), filled
 * either from a JSON string passed in the launching Intent under "json" or from an authenticated
 * GET to the dashboard endpoint. Both paths read the same data.active / data.personal / data.past
 * shape into Poll objects, wrap each list in a new PollCardAdapter and then show or hide each
 * section and its empty-state texts. onResume refetches the dashboard whenever a connection is
 * available, and pull-to-refresh does the same. The "view all" links, logout and the overflow menu
 * send their own requests. Every request sends the user's token in an x-auth header, and its
 * callback dismisses the shared progressDialog.
 */
package com.zenlavio;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dashboard extends AppCompatActivity {

    /**
     * Bound once in onCreate and then used by the request callbacks, which Volley delivers on the
     * main thread, so they update views directly.
     */
    Button createPollButton;
    RecyclerView activeRecycler, yourRecycler, pastRecycler;
    RelativeLayout activeErrorLayout;
    TextView errorText1, errorText2, errorText3;
    PollCardAdapter activeAdapter, yourAdapter, pastAdapter;
    ImageView moreImage;
    SwipeRefreshLayout swipeRefresh;
    /**
     * These are replaced with new empty lists at the start of each load rather than cleared, and
     * each adapter is built around the list that is current at that moment.
     */
    List<Poll> activePolls, yourPolls, pastPolls;
    /**
     * One dialog slot shared by the logout flow and the three "view all" links; each click stores
     * a new dialog here, and whichever callback finishes dismisses the dialog held at that moment.
     */
    ProgressDialog progressDialog;
    TextView yourLabel, pastLabel, viewYourLink, viewPastLink, viewPublicLink;
    /**
     * Recreated on every tap of the more icon, so menu listeners never carry over between taps.
     */
    private PopupMenu popupMenu;

    //user
    User user;

    //bundles
    Bundle extras;

    /**
     * Fetches the full list for one category and opens ViewMore with it; the caller must already
     * have shown progressDialog, which every outcome here dismisses.
     */
    private void get_all_polls(final String URL){
        // An empty body is passed along with the GET; the endpoint is chosen only by the URL.
        JSONObject params = new JSONObject();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A response without a "success" key throws here and falls into the catch
                    // below, which gives the same toast as an explicit failure.
                    if(response.getBoolean("success")){
                        Log.i("API response", "onResponse: \n" + response);
                        if(progressDialog != null){
                            progressDialog.dismiss();
                        }
                        Intent intent = new Intent(Dashboard.this, ViewMore.class);
                        // The category is taken from substrings of the URL, checked in the order
                        // public, personal, past; a URL matching none of them starts ViewMore with
                        // no "type" extra.
                        if (URL.contains("public")) {
                            intent.putExtra("type", "public");
                        } else if (URL.contains("personal")) {
                            intent.putExtra("type", "personal");
                        } else if (URL.contains("past")) {
                            intent.putExtra("type", "past");
                        }
                        // The polls array is passed as its JSON text, because an Intent extra
                        // cannot hold a JSONArray directly; ViewMore receives the raw array, not
                        // Poll objects.
                        intent.putExtra("json", response.getJSONArray("polls").toString());
                        startActivity(intent);
                    } else {
                        if(progressDialog != null){
                            progressDialog.dismiss();
                        }

                        Toast.makeText(Dashboard.this, "Oops! Please try again later", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Reached when "success" or "polls" is missing or has the wrong type.
                    e.printStackTrace();

                    if(progressDialog != null){
                        progressDialog.dismiss();
                    }

                    Toast.makeText(Dashboard.this, "Oops! Please try again later", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers network failures and non-success HTTP statuses, which Volley routes here
                // instead of to onResponse.
                error.printStackTrace();

                if(progressDialog != null){
                    progressDialog.dismiss();
                }

                Toast.makeText(Dashboard.this, "Oops! Please try again later", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> header = new HashMap<>();
                header.put("x-auth", user.getUserDetails().get("token"));
                return header;
            }
        };

        // Only queues the request and returns at once; the result arrives later through one of the
        // listeners above.
        APIURL.queue(this).add(jsonObjectRequest);
    }

    /**
     * Ends the session on the server first and clears the local session only if the server reports
     * success.
     */
    private void logout_user(final String URL){
        JSONObject params = new JSONObject();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if(response.getBoolean("success")){
                        Log.i("API response", "onResponse: \n" + response);
                        if(progressDialog != null){
                            progressDialog.dismiss();
                        }

                        // The local session is cleared only after the server confirms; on failure
                        // or error the user stays logged in and only the dialog is dismissed.
                        user.logoutUser();
                        // Closes the dashboard right after the local logout, so it cannot be shown
                        // again with a cleared session.
                        finish();
                    } else {
                        if(progressDialog != null){
                            progressDialog.dismiss();
                        }

                        Toast.makeText(Dashboard.this, "Oops! Please try again later", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if(progressDialog != null){
                        progressDialog.dismiss();
                    }

                    Toast.makeText(Dashboard.this, "Oops! Please try again later", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                if(progressDialog != null){
                    progressDialog.dismiss();
                }

                Toast.makeText(Dashboard.this, "Oops! Please try again later", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> header = new HashMap<>();
                header.put("x-auth", user.getUserDetails().get("token"));

                return header;
            }
        };

        APIURL.queue(this).add(jsonObjectRequest);
    }

    /**
     * Loads all three dashboard sections from the server and rebuilds their adapters and
     * visibility; every outcome stops the swipe-refresh spinner.
     */
    public void get_dash_polls(final String URL){

        JSONObject params = new JSONObject();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, URL, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if(response.getBoolean("success")){
                        Log.i("API response", "onResponse: \n" + response);
                        // Fresh lists are made before parsing so that polls from an earlier load
                        // are never mixed with this one.
                        activePolls = new ArrayList<>();
                        yourPolls = new ArrayList<>();
                        pastPolls = new ArrayList<>();

                        JSONObject data;

                        try {
                            data = response.getJSONObject("data");

                            JSONArray active = data.getJSONArray("active");
                            for(int i = 0; i<active.length(); i++){
                                JSONObject activePoll = active.getJSONObject(i);
                                // Active polls whose endTime has already passed are dropped, not
                                // shown as ended.
                                if(System.currentTimeMillis()<=activePoll.getJSONObject("timespan").getLong("endTime")){
                                    double duration = activePoll.getJSONObject("timespan").getLong("endTime") - System.currentTimeMillis();
                                    // Milliseconds are turned into fractional hours, e.g. an
                                    // endTime 5,400,000 ms away gives 5,400,000 / 3,600,000 = 1.5
                                    // hours left.
                                    double hoursLeft = duration/(60 * 60 * 1000);
                                    // The same variable is reused for the time until startTime; it
                                    // is negative once the poll has started and is only used in
                                    // the not-started branch.
                                    duration = activePoll.getJSONObject("timespan").getLong("startTime") - System.currentTimeMillis();

                                    // A started poll gets its real hours left. A poll that has not
                                    // started gets -2 in that slot plus the hours until it starts,
                                    // through the nine-argument Poll constructor.
                                    if(System.currentTimeMillis()>=activePoll.getJSONObject("timespan").getLong("startTime")){
                                        activePolls.add(new Poll(activePoll.getString("id"), activePoll.getString("organisation"), activePoll.getString("title"), hoursLeft, activePoll.getString("color"), activePoll.getJSONObject("timespan").getLong("startTime"), activePoll.getJSONObject("timespan").getLong("endTime"), activePoll.getBoolean("controlled")));
                                    } else {
                                        // For example, a startTime 7,200,000 ms away gives 2.0
                                        // hours until start.
                                        duration = duration/(60 * 60 * 1000);
                                        activePolls.add(new Poll(activePoll.getString("id"), activePoll.getString("organisation"), activePoll.getString("title"), -2, activePoll.getString("color"), activePoll.getJSONObject("timespan").getLong("startTime"), activePoll.getJSONObject("timespan").getLong("endTime"), duration, activePoll.getBoolean("controlled")));
                                    }
                                }
                            }

                            // Personal polls follow the same rules as active ones: expired entries
                            // are dropped, and not-yet-started entries get -2 plus hours until
                            // start.
                            JSONArray personal = data.getJSONArray("personal");

                            for(int i = 0; i<personal.length(); i++){
                                JSONObject personalPoll = personal.getJSONObject(i);
                                double duration;
                                Log.i("API response", "onLA: \n" + personalPoll);

                                if(System.currentTimeMillis()<=personalPoll.getJSONObject("timespan").getLong("endTime")){

                                    duration = personalPoll.getJSONObject("timespan").getLong("endTime") - System.currentTimeMillis();
                                    double hoursLeft = duration/(60 * 60 * 1000);

                                    duration = personalPoll.getJSONObject("timespan").getLong("startTime") - System.currentTimeMillis();
                                    Log.i("API dash", "onCreate: \n" + System.currentTimeMillis() + " < " + personalPoll.getJSONObject("timespan").getLong("startTime"));

                                    if(System.currentTimeMillis()>=personalPoll.getJSONObject("timespan").getLong("startTime")){
                                        yourPolls.add(new Poll(personalPoll.getString("id"), personalPoll.getString("organisation"), personalPoll.getString("title"), hoursLeft, personalPoll.getString("color"), personalPoll.getJSONObject("timespan").getLong("startTime"), personalPoll.getJSONObject("timespan").getLong("endTime"), personalPoll.getBoolean("controlled")));
                                    } else {
                                        duration = duration/(60 * 60 * 1000);
                                        yourPolls.add(new Poll(personalPoll.getString("id"), personalPoll.getString("organisation"), personalPoll.getString("title"), -2, personalPoll.getString("color"), personalPoll.getJSONObject("timespan").getLong("startTime"), personalPoll.getJSONObject("timespan").getLong("endTime"), duration, personalPoll.getBoolean("controlled")));
                                    }
                                }
                            }

                            // Every past entry is kept, whatever its times; this list uses the
                            // six-argument Poll constructor with "owner" in place of color and
                            // times.
                            JSONArray past = data.getJSONArray("past");
                            for(int i = 0; i<past.length(); i++){
                                JSONObject pastPoll = past.getJSONObject(i);
                                // The value starts as the poll's full span in milliseconds and
                                // becomes -1 once endTime is behind the current time.
                                double duration = pastPoll.getJSONObject("timespan").getLong("endTime") - pastPoll.getJSONObject("timespan").getLong("startTime");
                                if(System.currentTimeMillis()>pastPoll.getJSONObject("timespan").getLong("endTime")){
                                    duration = -1;
                                }

                                pastPolls.add(new Poll(pastPoll.getString("id"), pastPoll.getString("organisation"), pastPoll.getString("title"), duration, pastPoll.getString("owner"), pastPoll.getBoolean("controlled")));
                            }

                        } catch (JSONException e) {
                            // A malformed section stops parsing here, but the lists keep whatever
                            // was added before the failure, and the adapters below still show
                            // them.
                            e.printStackTrace();
                        }
                        activeAdapter = new PollCardAdapter(Dashboard.this, Dashboard.this, activePolls);
                        activeRecycler.setAdapter(activeAdapter);

                        // Only the your-polls adapter is built with the extra true argument of the
                        // four-argument constructor.
                        yourAdapter = new PollCardAdapter(Dashboard.this, Dashboard.this, yourPolls, true);
                        yourRecycler.setAdapter(yourAdapter);

                        pastAdapter = new PollCardAdapter(Dashboard.this, Dashboard.this, pastPolls);
                        pastRecycler.setAdapter(pastAdapter);

                        // The active section shows the error layout instead of cards when it is
                        // empty, and the texts inside it depend on whether the other sections have
                        // data.
                        if(activePolls.size()>0){
                            Log.i("haha", "haha");

                            activeErrorLayout.setVisibility(View.GONE);
                        } else {
                            activeErrorLayout.setVisibility(View.VISIBLE);

                            // Empty active but at least one personal or past poll highlights
                            // errorText2 and hides errorText3; if all three lists are empty,
                            // errorText3 is shown and highlighted instead.
                            if(yourPolls.size()>0 || pastPolls.size()>0){
                                errorText1.setTextColor(getResources().getColor(R.color.dark));
                                errorText2.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                                errorText3.setVisibility(View.GONE);
                            } else {
                                errorText1.setTextColor(getResources().getColor(R.color.dark));
                                errorText2.setTextColor(getResources().getColor(R.color.dark));
                                errorText3.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                                errorText3.setVisibility(View.VISIBLE);
                            }
                        }

                        // An empty section hides its label, its "view all" link and its list
                        // together, so no link opens an empty category from the dashboard.
                        if(yourPolls.size()>0){
                            yourLabel.setVisibility(View.VISIBLE);
                            viewYourLink.setVisibility(View.VISIBLE);
                            yourRecycler.setVisibility(View.VISIBLE);
                        } else {
                            yourLabel.setVisibility(View.GONE);
                            viewYourLink.setVisibility(View.GONE);
                            yourRecycler.setVisibility(View.GONE);
                        }

                        if(pastPolls.size()>0){
                            pastLabel.setVisibility(View.VISIBLE);
                            viewPastLink.setVisibility(View.VISIBLE);
                            pastRecycler.setVisibility(View.VISIBLE);
                        } else {
                            pastLabel.setVisibility(View.GONE);
                            viewPastLink.setVisibility(View.GONE);
                            pastRecycler.setVisibility(View.GONE);
                        }

                        // The spinner is stopped on every path, including the failure, exception
                        // and error branches, so a pull-to-refresh can never stay spinning.
                        swipeRefresh.setRefreshing(false);
                    } else {
                        swipeRefresh.setRefreshing(false);

                        Toast.makeText(Dashboard.this, "Oops! Please try again later", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Catches failures outside the inner parse, such as a missing "success" or
                    // "data" key; the lists and adapters from the previous load stay in place.
                    e.printStackTrace();

                    swipeRefresh.setRefreshing(false);

                    Toast.makeText(Dashboard.this, "Oops! Please try again later", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stopping the spinner has no visible effect when the load came from onResume and
                // no refresh was in progress.
                swipeRefresh.setRefreshing(false);

                error.printStackTrace();

                Toast.makeText(Dashboard.this, "Oops! Please try again later", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> header = new HashMap<>();
                // The same token header as the other requests; the dashboard endpoint is only
                // queried with it.
                header.put("x-auth", user.getUserDetails().get("token"));

                return header;
            }
        };

        APIURL.queue(this).add(jsonObjectRequest);
    }

    /**
     * Shows dashboard data handed over in the launching Intent when there is any, so the first
     * screen can fill without waiting for a request.
     */
    public void get_polls_from_extras() {
        activePolls = new ArrayList<>();
        yourPolls = new ArrayList<>();
        pastPolls = new ArrayList<>();

        // With no extras, the work goes to get_dash_polls, which builds the adapters itself; that
        // is why the adapter code below sits only in the else branch.
        if (getIntent() == null || getIntent().getExtras() == null) {
            get_dash_polls(APIURL.url + "dashboard");
        } else {
            // Empty extras skip parsing but still install adapters over empty lists, so the screen
            // shows the all-empty state until the next load.
            if (!getIntent().getExtras().isEmpty()) {
                try {
                    extras = getIntent().getExtras();
                    // Expects the whole dashboard response as text under "json"; unlike the
                    // network path, no "success" flag is checked before the "data" object is read.
                    JSONObject data = new JSONObject(extras.getString("json")).getJSONObject("data");

                    // Parsed with exactly the same rules as in get_dash_polls, so changes to the
                    // Poll markers (-2 for not started, -1 for ended) must be made in both places.
                    JSONArray active = data.getJSONArray("active");
                    for (int i = 0; i < active.length(); i++) {
                        JSONObject activePoll = active.getJSONObject(i);
                        if (System.currentTimeMillis() <= activePoll.getJSONObject("timespan").getLong("endTime")) {
                            double duration = activePoll.getJSONObject("timespan").getLong("endTime") - System.currentTimeMillis();
                            double hoursLeft = duration / (60 * 60 * 1000);
                            duration = activePoll.getJSONObject("timespan").getLong("startTime") - System
                                    .currentTimeMillis();

                            if (System.currentTimeMillis() >= activePoll.getJSONObject("timespan").getLong("startTime")) {
                                activePolls.add(new Poll(activePoll.getString("id"), activePoll
                                        .getString("organisation"), activePoll.getString("title"), hoursLeft, activePoll
                                        .getString("color"), activePoll
                                        .getJSONObject("timespan").getLong("startTime"), activePoll
                                        .getJSONObject("timespan").getLong("endTime"), activePoll.getBoolean("controlled")));
                            } else {
                                duration = duration / (60 * 60 * 1000);
                                activePolls.add(new Poll(activePoll.getString("id"), activePoll
                                        .getString("organisation"), activePoll.getString("title"), -2, activePoll
                                        .getString("color"), activePoll
                                        .getJSONObject("timespan").getLong("startTime"), activePoll
                                        .getJSONObject("timespan").getLong("endTime"), duration, activePoll
                                        .getBoolean("controlled")));
                            }
                        }
                    }

                    // Personal polls follow the same expiry and not-yet-started rules as active
                    // polls.
                    JSONArray personal = data.getJSONArray("personal");

                    for (int i = 0; i < personal.length(); i++) {
                        JSONObject personalPoll = personal.getJSONObject(i);
                        double duration;
                        Log.i("API response", "onResponse: \n" + personalPoll);

                        if (System.currentTimeMillis() <= personalPoll
                                .getJSONObject("timespan").getLong("endTime")) {

                            duration = personalPoll.getJSONObject("timespan").getLong("endTime")
                                    - System.currentTimeMillis();
                            double hoursLeft = duration / (60 * 60 * 1000);

                            duration = personalPoll.getJSONObject("timespan").getLong("startTime") - System
                                    .currentTimeMillis();
                            Log.i("API dash", "onCreate: \n" + System.currentTimeMillis() + " < " + personalPoll
                                    .getJSONObject("timespan").getLong("startTime"));

                            if (System.currentTimeMillis() >= personalPoll.getJSONObject("timespan")
                                    .getLong("startTime")) {
                                yourPolls.add(new Poll(personalPoll.getString("id"), personalPoll
                                        .getString("organisation"), personalPoll.getString("title"), hoursLeft, personalPoll
                                        .getString("color"), personalPoll
                                        .getJSONObject("timespan").getLong("startTime"), personalPoll
                                        .getJSONObject("timespan").getLong("endTime"), personalPoll
                                        .getBoolean("controlled")));
                            } else {
                                duration = duration / (60 * 60 * 1000);
                                yourPolls.add(new Poll(personalPoll.getString("id"), personalPoll
                                        .getString("organisation"), personalPoll.getString("title"), -2, personalPoll
                                        .getString("color"), personalPoll
                                        .getJSONObject("timespan").getLong("startTime"), personalPoll
                                        .getJSONObject("timespan").getLong("endTime"), duration, personalPoll
                                        .getBoolean("controlled")));
                            }
                        }
                    }

                    // Past polls are all kept, with their span in milliseconds or -1 once ended.
                    JSONArray past = data.getJSONArray("past");
                    for (int i = 0; i < past.length(); i++) {
                        JSONObject pastPoll = past.getJSONObject(i);
                        double duration = pastPoll.getJSONObject("timespan").getLong("endTime") - pastPoll
                                .getJSONObject("timespan").getLong("startTime");
                        if (System.currentTimeMillis() > pastPoll.getJSONObject("timespan")
                                .getLong("endTime")) {
                            duration = -1;
                        }

                        pastPolls.add(new Poll(pastPoll.getString("id"), pastPoll
                                .getString("organisation"), pastPoll.getString("title"), duration, pastPoll
                                .getString("owner"), pastPoll.getBoolean("controlled")));
                    }

                } catch (JSONException e) {
                    // A parse failure leaves the lists partly filled; they are still shown by the
                    // adapter setup below.
                    e.printStackTrace();
                }
            }
            // Adapters are installed from whatever the lists hold, including when nothing could be
            // parsed.
            activeAdapter = new PollCardAdapter(Dashboard.this, Dashboard.this, activePolls);
            activeRecycler.setAdapter(activeAdapter);

            yourAdapter = new PollCardAdapter(Dashboard.this, Dashboard.this, yourPolls, true);
            yourRecycler.setAdapter(yourAdapter);

            pastAdapter = new PollCardAdapter(Dashboard.this, Dashboard.this, pastPolls);
            pastRecycler.setAdapter(pastAdapter);

            // The same empty-state rules as the network path: error layout for empty active polls,
            // texts chosen by whether the other sections have data.
            if (activePolls.size() > 0) {
                activeErrorLayout.setVisibility(View.GONE);
            } else {
                activeErrorLayout.setVisibility(View.VISIBLE);

                if (yourPolls.size() > 0 || pastPolls.size() > 0) {
                    errorText1.setTextColor(getResources().getColor(R.color.dark));
                    errorText2.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    errorText3.setVisibility(View.GONE);
                } else {
                    errorText1.setTextColor(getResources().getColor(R.color.dark));
                    errorText2.setTextColor(getResources().getColor(R.color.dark));
                    errorText3.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    errorText3.setVisibility(View.VISIBLE);
                }
            }

            // Each section with no polls hides its label, link and list.
            if (yourPolls.size() > 0) {
                yourLabel.setVisibility(View.VISIBLE);
                viewYourLink.setVisibility(View.VISIBLE);
                yourRecycler.setVisibility(View.VISIBLE);
            } else {
                yourLabel.setVisibility(View.GONE);
                viewYourLink.setVisibility(View.GONE);
                yourRecycler.setVisibility(View.GONE);
            }

            if (pastPolls.size() > 0) {
                pastLabel.setVisibility(View.VISIBLE);
                viewPastLink.setVisibility(View.VISIBLE);
                pastRecycler.setVisibility(View.VISIBLE);
            } else {
                pastLabel.setVisibility(View.GONE);
                viewPastLink.setVisibility(View.GONE);
                pastRecycler.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Built from the application context, so it does not hold a reference to this activity.
        user = new User(getApplicationContext());

        // Bound before the connection check, although the refresh listener is set only further
        // down.
        swipeRefresh = findViewById(R.id.srl);

        // Only warns; loading from extras still goes ahead below, since that needs no network.
        if (!InternetConnection.checkConnection(this)) {
            Snackbar.make(findViewById(android.R.id.content), "No Internet Connection", Snackbar.LENGTH_LONG).show();
        }

        activeErrorLayout = findViewById(R.id.active_error);

        moreImage = findViewById(R.id.more);
        moreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh popup and listener are built on each tap and anchored to the icon.
                popupMenu = new PopupMenu(Dashboard.this, moreImage);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.partner:
                                AlertDialog.Builder partnerBuilder = new AlertDialog.Builder(Dashboard.this);
                                // Inflated with no parent because the view is handed to the
                                // dialog, which attaches it.
                                View partnerView = Dashboard.this.getLayoutInflater().inflate(R.layout.partner, null );

                                partnerBuilder.setTitle("Hosting Partner")
                                        .setCancelable(true)
                                        .setView(partnerView);
                                AlertDialog partnerDialog = partnerBuilder.create();
                                // The title is set on the builder and again on the created dialog.
                                partnerDialog.setTitle("Hosting Partner");
                                partnerDialog.show();
                                break;

                            case R.id.logout:
                                // This branch uses the platform AlertDialog builder, while the
                                // partner branch uses the support-library one.
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Dashboard.this);
                                builder.setTitle("Log 'out")
                                        .setCancelable(false)
                                        .setMessage("Do you really want to log out?")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The non-cancelable dialog blocks the screen until
                                                // a logout callback dismisses it.
                                                progressDialog = new ProgressDialog(Dashboard.this);
                                                progressDialog.setTitle("Log Out");
                                                progressDialog.setMessage("Logging out...");
                                                progressDialog.setCancelable(false);

                                                progressDialog.show();

                                                logout_user(APIURL.url + "auth/logout");
                                            }
                                        })
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                android.app.AlertDialog alert = builder.create();
                                alert.show();
                                break;

                            // The last case, so falling out of the switch needs no break.
                            case R.id.about:
                                Intent intent = new Intent(Dashboard.this, About.class);
                                startActivity(intent);
                        }

                        // Every item returns false, including the ones handled above.
                        return false;
                    }
                });
                popupMenu.inflate(R.menu.dash_menu);
                popupMenu.show();
            }
        });

        createPollButton = findViewById(R.id.create_poll);
        activeRecycler = findViewById(R.id.rv_active);
        yourRecycler = findViewById(R.id.rv_your);
        pastRecycler = findViewById(R.id.rv_past);
        pastLabel = findViewById(R.id.label_past);
        yourLabel = findViewById(R.id.label_your);
        viewPastLink = findViewById(R.id.view_past);
        viewYourLink = findViewById(R.id.view_your);
        viewPublicLink = findViewById(R.id.view_public);
        activeErrorLayout = findViewById(R.id.active_error);
        errorText1 = findViewById(R.id.er1);
        errorText2 = findViewById(R.id.er2);
        errorText3 = findViewById(R.id.er3);

        // Each list gets its own horizontal LayoutManager, because RecyclerView rejects a manager
        // that is already attached to another list.
        activeRecycler.setHasFixedSize(true);
        LinearLayoutManager lm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        activeRecycler.setLayoutManager(lm);

        yourRecycler.setHasFixedSize(true);
        lm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        yourRecycler.setLayoutManager(lm);

        pastRecycler.setHasFixedSize(true);
        lm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pastRecycler.setLayoutManager(lm);

        // Must run after all views are bound, since it sets adapters and section visibility
        // directly.
        get_polls_from_extras();

        createPollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Dashboard.this, NewPoll.class);
                startActivity(intent);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The connection is checked before each refresh; offline, the spinner is stopped
                // at once and the current lists stay.
                if (InternetConnection.checkConnection(Dashboard.this)) {
                    get_dash_polls(APIURL.url + "dashboard");
                } else {
                    swipeRefresh.setRefreshing(false);
                    Snackbar.make(findViewById(android.R.id.content), "No Internet Connection", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // Each "view all" link shows a blocking progress dialog and then fetches one full
        // category; get_all_polls dismisses the dialog on every outcome.
        viewPublicLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog = new ProgressDialog(Dashboard.this);
                progressDialog.setTitle("Fetching Public Polls");
                progressDialog.setMessage("Fetching...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The "public" substring of this path is what makes get_all_polls tag the ViewMore
                // intent as public.
                get_all_polls(APIURL.url + "poll/public/all");
            }
        });

        viewYourLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog = new ProgressDialog(Dashboard.this);
                progressDialog.setTitle("Fetching Your Polls");
                progressDialog.setMessage("Fetching...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The "personal" substring selects the personal type in get_all_polls.
                get_all_polls(APIURL.url + "poll/personal/all");
            }
        });

        viewPastLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog = new ProgressDialog(Dashboard.this);
                progressDialog.setTitle("Fetching Past Polls");
                progressDialog.setMessage("Fetching...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The "past" substring selects the past type, checked last in get_all_polls.
                get_all_polls(APIURL.url + "poll/past/all");
            }
        });

    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate and on each return to this screen, so the
        // dashboard is refetched even when data came in through extras.
        super.onResume();
        if (!InternetConnection.checkConnection(this)) {
            // Offline, the lists from the last load or the extras stay as they are and only a
            // warning is shown.
            Snackbar.make(findViewById(android.R.id.content), "No Internet Connection", Snackbar.LENGTH_LONG).show();
        } else {
            get_dash_polls(APIURL.url + "dashboard");
        }
    }
}
