/*
 * A RecyclerView adapter that shows polls as cards, each with its organisation, post, a colour bar
 * and a human-readable time left or time to start. When a card is tapped, it fetches that poll
 * from the server with an authenticated Volley GET and opens a details, voting or result screen.
 * onBindViewHolder fills the card and attaches one of four click handlers, chosen by adminMode,
 * the poll's time and its admin flag. Each handler checks connectivity, puts up the shared
 * progressDialog and calls one of the three fetch methods. Every outcome of those fetch methods
 * dismisses the dialog, then either starts an activity or shows an error.
 */
package com.zenlavio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import org.json.JSONObject;

public class PollCardAdapter extends RecyclerView.Adapter<PollCardAdapter.PollCardViewHolder> {

    /**
     * Used to inflate cards, build intents, dialogs and toasts, and obtain the request queue.
     */
    Context context;
    /**
     * The list is kept by reference, not copied, so getItemCount and onBindViewHolder always read
     * the caller's current list.
     */
    List<Poll> polls;
    /**
     * Created from the context; each request reads the "token" entry from its user details when
     * Volley asks for headers.
     */
    User user;
    /**
     * False through the three-argument constructor. When true, polls that are active or not yet
     * started open the admin details screen instead of the voting screen.
     */
    boolean adminMode;
    /**
     * Its content view anchors the "No Internet Connection" Snackbar.
     */
    Activity activity;
    /**
     * Null until the first tap that starts a fetch. All cards share it, and each tap replaces it
     * with a new dialog. Callbacks null-check it and then dismiss whichever dialog is current.
     */
    ProgressDialog progressDialog;

    /**
     * Looks up the card's sub-views once, when the view is created, so binding only sets values on
     * them.
     */
    class PollCardViewHolder extends RecyclerView.ViewHolder{

        TextView orgView,postView,timeView;
        View colorBar;
        ImageView controlIcon;
        CardView cardView;
        public PollCardViewHolder(View itemView) {
            super(itemView);
            orgView = itemView.findViewById(R.id.org);
            postView = itemView.findViewById(R.id.post);
            timeView = itemView.findViewById(R.id.time);
            colorBar = itemView.findViewById(R.id.color_bar);
            controlIcon = itemView.findViewById(R.id.control);
            cardView = itemView.findViewById(R.id.cv);
        }
    }

    /**
     * Same as the four-argument constructor with adminMode false.
     */
    public PollCardAdapter(Activity activity , Context context, List<Poll> polls){
        this.context = context;
        this.polls = polls;
        user = new User(context);
        adminMode = false;
        this.activity = activity;
    }

    public PollCardAdapter(Activity activity , Context context,  List<Poll> polls, boolean adminMode){
        this.context = context;
        this.polls = polls;
        user = new User(context);
        this.adminMode = adminMode;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // One card per poll; an empty list shows no cards.
        return polls.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets its own view type, so RecyclerView only reuses a holder for the same
        // position. This matters because onBindViewHolder only ever makes the control icon
        // visible, and attaches a click listener in only some cases, so a reused holder would
        // otherwise keep stale state.
        return position;
    }

    /**
     * Loads admin-level data for a poll and opens PollFullDetails. The poll's local fields are
     * combined with the server's "data" object: vote count, status, voting type, poll type and
     * candidates. A false "success" is reported as not being this poll's admin. Malformed JSON or
     * a network error shows a retry toast.
     */
    public void get_poll_detail_admin(final String link, final Poll poll, final boolean isControlled){
        JSONObject sendObject = new JSONObject();

        JsonObjectRequest pollRequest = new JsonObjectRequest(Request.Method.GET, link, sendObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    // getBoolean throws if "success" is missing or not a boolean; the catch below
                    // then turns that into the retry toast.
                    if(response.getBoolean("success")){
                        Log.i("API response", "onResponse: \n"+response);

                        JSONObject data = response.getJSONObject("data");
                        JSONArray candidates = data.getJSONArray("candidates");
                        ArrayList<String> candidatesString = new ArrayList<>();

                        // Intent extras take an ArrayList, so the JSONArray is copied entry by
                        // entry; getString throws on a null entry.
                        for(int i = 0 ; i < candidates.length(); i++){
                            candidatesString.add(candidates.getString(i));
                        }

                        Intent intent = new Intent(context, PollFullDetails.class);
                        intent.putExtra("id",poll.getId());
                        intent.putExtra("color",poll.getColor());
                        intent.putExtra("post",poll.getPost());
                        intent.putExtra("org", poll.getOrg());
                        intent.putExtra("startTime",poll.getStartTime());
                        intent.putExtra("endTime",poll.getEndTime());
                        intent.putExtra("count",data.getInt("voteCount"));
                        String pollStatus;
                        // Only "active" and "inactive" are recognised; any other status string,
                        // including an empty one, is shown as "Past".
                        if(data.getString("status").compareTo("active") == 0) pollStatus = "Active";
                        else if(data.getString("status").compareTo("inactive") == 0) pollStatus = "Yet to be started";
                        else pollStatus = "Past";
                        intent.putExtra("status",pollStatus);
                        intent.putExtra("votingType",data.getString("votingType"));
                        intent.putExtra("pollType",data.getString("type"));


                        // Only "private" polls carry the voter list and the "controlled" extra.
                        // PollFullDetails receives neither for any other type.
                        if(data.getString("type").compareTo("private") == 0){
                            JSONArray voters = data.getJSONArray("voters");
                            ArrayList<String > votersString = new ArrayList<>();
                            for(int i = 0 ; i < voters.length(); i++){
                                votersString.add(voters.getString(i));
                            }
                            intent.putStringArrayListExtra("voters",votersString);
                            intent.putExtra("controlled",isControlled);
                        }

                        // For "weighted" voting the whole weight list is forwarded as integers.
                        // For example, weights [3,2,1] become the list 3,2,1 under "weight"; a
                        // non-numeric entry throws into the catch.
                        if(data.getString("votingType").compareTo("weighted") == 0){
                            JSONArray weightDistribution = data.getJSONArray("weights");
                            ArrayList<Integer> weightDistributionInt = new ArrayList<>();
                            for(int i = 0 ; i < weightDistribution.length(); i++){
                                weightDistributionInt.add(weightDistribution.getInt(i));
                            }
                            intent.putIntegerArrayListExtra("weight",weightDistributionInt);
                        }
                        intent.putStringArrayListExtra("candidates",candidatesString);
                        context.startActivity(intent);
                        // The dialog is dismissed only after startActivity has been called, so it
                        // stays up until the new screen is requested.
                        if(progressDialog!=null) progressDialog.dismiss();
                    }
                    else{
                        Log.i("API response", "onResponse: \n"+response);
                        if(progressDialog!=null) progressDialog.dismiss();
                        // Non-cancelable alert, so the user must press Ok to leave it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Error").setCancelable(false)
                                .setMessage("You are NOT admin of this poll")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                }
                catch (Exception e){
                   // Reached on any JSON key or type mismatch in the response, including after the
                   // alert or intent was partly built.
                   if(progressDialog!=null) progressDialog.dismiss();
                   e.printStackTrace();
                   Toast.makeText(context,"Oops! Please try again later",Toast.LENGTH_SHORT).show();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers transport failures and non-2xx HTTP statuses, which Volley routes here
                // instead of onResponse.
                if(progressDialog!=null) progressDialog.dismiss();
                error.printStackTrace();
                Toast.makeText(context,"Oops! Please try again later",Toast.LENGTH_SHORT).show();

            }
        }){

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<String, String>();
                header.put("x-auth", user.getUserDetails().get("token"));
                return header;
            }

        };
        // Queuing returns at once; Volley delivers onResponse and onErrorResponse later on the
        // main thread.
        APIURL.queue(context).add(pollRequest);
    }

    /**
     * Loads a poll for voting and opens PollDetailed. This differs from the admin fetch in several
     * ways: it passes the remaining time instead of start and end times, and the creator email for
     * non-public polls. For weighted voting it passes only the number of weights. A false
     * "success" is reported as the vote having already been cast.
     */
    public void get_poll_detail(final String link, final Poll poll, final boolean isControlled){
        JSONObject sendObject = new JSONObject();

        JsonObjectRequest pollRequest = new JsonObjectRequest(Request.Method.GET, link, sendObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    if(response.getBoolean("success")){
                        Log.i("API response", "onResponse: \n"+response);

                        JSONObject data = response.getJSONObject("data");
                        JSONArray candidates = data.getJSONArray("candidates");
                        ArrayList<String> candidatesString = new ArrayList<>();

                        for(int i = 0 ; i < candidates.length(); i++){
                            candidatesString.add(candidates.getString(i));
                        }

                        Intent intent = new Intent(context, PollDetailed.class);
                        intent.putExtra("id",poll.getId());
                        intent.putExtra("color",poll.getColor());
                        intent.putExtra("post",poll.getPost());
                        intent.putExtra("org", poll.getOrg());
                        intent.putExtra("time",poll.getTime());
                        intent.putExtra("votingType",data.getString("votingType"));
                        intent.putExtra("pollType",data.getString("type"));

                        // Any type other than "public", not just "private", adds the creator email
                        // and the "controlled" flag.
                        if(data.getString("type").compareTo("public") != 0){
                            intent.putExtra("c_email",data.getString("creatorEmail"));
                            intent.putExtra("controlled",isControlled);
                        }

                        if(data.getString("votingType").compareTo("weighted") == 0){
                            // Only the length of the weights array is sent as "selection". For
                            // example, weights [3,2,1] give selection 3.
                            intent.putExtra("selection",data.getJSONArray("weights").length());
                        }
                        intent.putStringArrayListExtra("candidates",candidatesString);
                        context.startActivity(intent);
                        if(progressDialog!=null) progressDialog.dismiss();
                    }
                    else{
                        // The response is logged before the alert so the server's reason is still
                        // visible in logcat.
                        Log.i("API response", "onResponse: \n"+response);
                        if(progressDialog!=null) progressDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Error").setCancelable(false)
                                .setMessage("You have already casted your vote")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                }
                catch (Exception e){
                    e.printStackTrace();
                    if(progressDialog!=null) progressDialog.dismiss();
                    Toast.makeText(context,"Oops! Please try again later",Toast.LENGTH_SHORT).show();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(progressDialog!=null) progressDialog.dismiss();
                error.printStackTrace();
                Toast.makeText(context,"Oops! Please try again later",Toast.LENGTH_SHORT).show();

            }
        }){

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<String, String>();
                header.put("x-auth", user.getUserDetails().get("token"));
                return header;
            }

        };
        APIURL.queue(context).add(pollRequest);
    }

    /**
     * Fetches a finished poll's results and hands the raw "data" object to Result. A false
     * "success" only shows the retry toast, with no specific message.
     */
    private void get_poll_result(final String link, final Poll poll){
        JSONObject sendObject = new JSONObject();

        JsonObjectRequest pollRequest = new JsonObjectRequest(Request.Method.GET, link, sendObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    if(response.getBoolean("success")){
                        Log.i("API response", "onResponse: \n"+response);

                        Intent intent = new Intent(context, Result.class);

                        intent.putExtra("post", poll.getPost());
                        intent.putExtra("org",poll.getOrg());
                        // Result receives 0 under "where"; this adapter never sends any other
                        // value.
                        intent.putExtra("where",0);
                        // The data object is passed as a JSON string, because Intent extras cannot
                        // carry a JSONObject; Result has to parse it back.
                        intent.putExtra("json", response.getJSONObject("data").toString());
                        // Here the dialog is dismissed before startActivity, the reverse of the
                        // order used in the two detail fetches.
                        if(progressDialog!=null) progressDialog.dismiss();
                        context.startActivity(intent);

                    }
                    else{
                        if(progressDialog!=null) progressDialog.dismiss();
                        Toast.makeText(context,"Oops! Please try again later",Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e){
                    // A missing "data" object also ends up here.
                    if(progressDialog!=null) progressDialog.dismiss();
                    e.printStackTrace();
                    Toast.makeText(context,"Oops! Please try again later",Toast.LENGTH_SHORT).show();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(progressDialog!=null) progressDialog.dismiss();
                error.printStackTrace();
                Toast.makeText(context,"Oops! Please try again later",Toast.LENGTH_SHORT).show();

            }
        }){

            @Override
            public Map<String, String> getHeaders() {
                // Same header as the other two requests; a null token would be put in the map as
                // is.
                Map<String, String> header = new HashMap<String, String>();
                header.put("x-auth", user.getUserDetails().get("token"));
                return header;
            }

        };
        APIURL.queue(context).add(pollRequest);
    }


    @Override
    public void onBindViewHolder(@NonNull PollCardViewHolder holder, int position) {
        final Poll poll = polls.get(position);
        holder.orgView.setText(poll.getOrg());
        holder.postView.setText(poll.getPost());
        // Color.parseColor throws IllegalArgumentException if the poll's colour string is not in a
        // format it understands.
        holder.colorBar.setBackgroundColor(Color.parseColor(poll.getColor()));

        // The icon is never hidden here; per-position view types keep it from leaking to other
        // polls.
        if(poll.isControlled()) holder.controlIcon.setVisibility(View.VISIBLE);

        // times are in hours; -1 marks an ended poll, -2 one that has not started yet
        if(poll.getTime()==-1.0) {
            // The ended case replaces the poll's colour with a dark bar. The other branches choose
            // a unit from the hours value. Below 0.01694 h (about 61 s) they show seconds, below 1
            // h minutes, above 168 weeks, above 24 days, and hours otherwise. Each value is
            // rounded to one decimal with Math.round(x*10)/10.0, so 30 h gives 12.5, rounded to
            // 13, shown as 1.3 days. Not-yet-started polls (-2) are formatted the same way from
            // getWhenTime, and a time of exactly 0 shows "0.0 seconds left".
            holder.timeView.setText(" Poll has ended");
            holder.colorBar.setBackgroundColor(context.getResources().getColor(R.color.dark));
        }
        else if(poll.getTime()==-2.0)
            if(poll.getWhenTime()<0.01694)
                holder.timeView.setText(" "+Math.round(poll.getWhenTime() * 60.0 * 60.0 * 10) / 10.0+" seconds to begin");
            else if(poll.getWhenTime()<1)
                holder.timeView.setText(" "+Math.round(poll.getWhenTime()*60.0 * 10) / 10.0+" minutes to begin");
            else if(poll.getWhenTime() > 168)
                holder.timeView.setText(" "+Math.round(poll.getWhenTime()/168.0* 10) / 10.0+" weeks to begin");
            else if(poll.getWhenTime() > 24)
                holder.timeView.setText(" "+Math.round(poll.getWhenTime()/24.0* 10) / 10.0+" days to begin");
            else   holder.timeView.setText(" "+Math.round(poll.getWhenTime()* 10) / 10.0+" hours to begin");
        else if(poll.getTime()<0.01694)
            holder.timeView.setText(" "+Math.round(poll.getTime() * 60.0 * 60.0 * 10) / 10.0+" seconds left");
        else if(poll.getTime()<1)
            holder.timeView.setText(" "+Math.round(poll.getTime()*60.0 * 10) / 10.0+" minutes left");
        else if(poll.getTime() > 168)
            holder.timeView.setText(" "+Math.round(poll.getTime()/168.0* 10) / 10.0+" weeks left");
        else if(poll.getTime() > 24)
            holder.timeView.setText(" "+Math.round(poll.getTime()/24.0* 10) / 10.0+" days left");
        else   holder.timeView.setText(" "+Math.round(poll.getTime()* 10) / 10.0+" hours left");


        // The branches are checked in order. Outside admin mode an active poll opens voting. An
        // ended poll opens admin details when its admin flag is "yes" and results when it is "no".
        // In admin mode any remaining poll opens admin details. Outside admin mode, polls not yet
        // started and polls with time 0 get no listener.
        if(!adminMode && poll.getTime() > 0){
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Connectivity is checked first, so an offline tap shows only the Snackbar and
                    // neither creates a dialog nor sends a request.
                    if(!InternetConnection.checkConnection(context)){
                        Snackbar.make(activity.findViewById(android.R.id.content),"No Internet Connection", Snackbar.LENGTH_LONG).show();
                    }else {
                        // The dialog is non-cancelable, so it blocks further taps until a fetch
                        // callback dismisses it.
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setTitle("Fetching Details");
                        progressDialog.setMessage("Fetching...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // The detail URL is APIURL.url followed by "poll/" and the poll id, and
                        // the poll's own controlled flag is passed on.
                        get_poll_detail(APIURL.url + "poll/" + poll.getId(), poll, poll.isControlled());
                    }
                }
            });
        }else   if(poll.getTime() == -1.0 && poll.getAdmin().compareTo("yes") == 0){
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!InternetConnection.checkConnection(context))
                    {
                        Snackbar.make(activity.findViewById(android.R.id.content),
                                "No Internet Connection", Snackbar.LENGTH_LONG).show();
                    }
                    else
                    {
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setTitle("Fetching Details");
                        progressDialog.setMessage("Fetching...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // Ended polls the user administers always pass false for the controlled
                        // flag, whatever the poll's own value.
                        get_poll_detail_admin(APIURL.url + "poll/about/" + poll.getId(),
                                poll, false);
                    }
                }
            });
        }else if(poll.getTime() == -1.0 && poll.getAdmin().compareTo("no") == 0){
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!InternetConnection.checkConnection(context)){
                        // Same connectivity guard as the other handlers; no dialog is created when
                        // offline.
                        Snackbar.make(activity.findViewById(android.R.id.content),"No Internet Connection", Snackbar.LENGTH_LONG).show();
                    }else {
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setTitle("Fetching Result");
                        progressDialog.setMessage("Fetching...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // Ended polls whose admin flag is "no" go to the results endpoint instead
                        // of the details endpoint.
                        get_poll_result(APIURL.url + "poll/result/" + poll.getId(), poll);
                    }

                }
            });
        }else if(adminMode){
            // Reached in admin mode for polls not caught by the ended-poll branches. This covers
            // active polls, polls not yet started, and ended polls whose admin flag is neither
            // "yes" nor "no".
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!InternetConnection.checkConnection(context)){
                        Snackbar.make(activity.findViewById(android.R.id.content),"No Internet Connection", Snackbar.LENGTH_LONG).show();
                    }else {
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setTitle("Fetching Details");
                        progressDialog.setMessage("Fetching...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // Unlike the ended-admin branch, this passes the poll's own controlled
                        // flag.
                        get_poll_detail_admin(APIURL.url + "poll/about/" + poll.getId(), poll, poll.isControlled());
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public PollCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself; the parent is
        // still given so the layout parameters are resolved.
        View v = LayoutInflater.from(context).inflate(R.layout.poll_card,parent,false);
        return new PollCardViewHolder(v);
    }
}
