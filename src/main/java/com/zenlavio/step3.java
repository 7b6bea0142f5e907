/*
 * Runs the last settings page of the poll-creation pager and then publishes the poll. The user
 * chooses normal or weighted voting and, for weighted, grows or shrinks the list of weighted
 * preferences, with the add/remove buttons kept inside fixed bounds. Publishing first checks the
 * start time and the connection, then asks for a password. The fragment posts the password to the
 * server, and only on success does it post the poll body assembled from the static fields of
 * NewPoll. When the poll is created, the server's id is saved into NewPoll.poll and the shared
 * pager moves to the next page. The pager, the step counter and the weight adapter are all static,
 * so they are shared by every instance of this page.
 */
package com.zenlavio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class step3 extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;


    private OnFragmentInteractionListener mListener;
    RadioGroup voteTypeGroup;
    RadioButton weightedRadio;
    RelativeLayout weightedVotesLayout,twoButtonsLayout;
    ImageView questionIcon, weightedQuestionIcon;
    User user;
    Button addMoreButton,removeMoreButton,publishButton;
    ProgressDialog progressDialog;

    RecyclerView weightsList;
    /**
     * Shared by all instances and overwritten by each newInstance call; create_poll advances it
     * after the server confirms the poll.
     */
    static CustomViewPager viewPager;
    /**
     * Index in NewPoll.choices of the newest entry passed to the weight adapter; it starts at 1,
     * matching the two entries from subList(0,2), and stays within 1..choices.size()-2. Being
     * static, it keeps its value for later instances that reuse the existing adapter.
     */
    static int weightStep;

    public step3() {
        // Required empty public constructor
    }

    /**
     * The pager goes into the static field rather than the Bundle, so only param1 is kept in the
     * fragment arguments.
     */
    public static step3 newInstance(String param1, CustomViewPager pager) {
        step3 fragment = new step3();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        viewPager = pager;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run after every change to weightStep so the buttons match the bounds the click handlers
     * enforce. Remove is disabled at step 1, which leaves two entries; add is disabled at
     * choices.size()-2. For example, with 5 choices, add is disabled once weightStep reaches 3.
     * Tinting is applied only on Lollipop and later, where setBackgroundTintList is available;
     * enabling is applied on every version.
     */
    public void changeButtons(){
        if(weightStep==1){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                removeMoreButton.setBackgroundTintList(getResources().getColorStateList(R.color.disabled_tint_list));
            }
            removeMoreButton.setEnabled(false);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                removeMoreButton.setBackgroundTintList(getResources().getColorStateList(R.color.enabled_tint_list));
            }
            removeMoreButton.setEnabled(true);
        }
        // This check is independent of the remove check. With exactly 3 choices, the limit is 1,
        // so both buttons end up disabled at the starting step.
        if(weightStep==NewPoll.choices.size()-2){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                addMoreButton.setBackgroundTintList(getResources().getColorStateList(R.color.disabled_tint_list));
            }
            addMoreButton.setEnabled(false);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                addMoreButton.setBackgroundTintList(getResources().getColorStateList(R.color.enabled_tint_list));
            }
            addMoreButton.setEnabled(true);
        }
    }

    /**
     * Builds the request body from NewPoll.poll, candidateNames, weights and voterEmails, and
     * records NewPoll.isWeighted, which the final page reads later. A JSONException is only
     * logged, so the request is still sent with whatever fields were added before the failure.
     */
    public void create_poll(String url){
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("title",NewPoll.poll.getPost());
            jsonBody.put("organisation",NewPoll.poll.getOrg());
            jsonBody.put("color",NewPoll.poll.getColor());
            final JSONObject timespan = new JSONObject();
            timespan.put("startTime",NewPoll.poll.getStartTime());
            timespan.put("endTime",NewPoll.poll.getEndTime());
            jsonBody.putOpt("timespan",timespan);
            jsonBody.put("type",NewPoll.poll.getVoteType());
            jsonBody.put("candidates",new JSONArray(NewPoll.candidateNames));
            // The weighted branch sends one object per adapter row, with a 1-based vote number and
            // weights[i-1]. For example, 3 rows give votes 1, 2 and 3 with weights[0], weights[1]
            // and weights[2]. NewPoll.weights must have at least as many entries as the adapter
            // has rows.
            if(weightedRadio.isChecked()){
                NewPoll.isWeighted = true;
                jsonBody.put("votingType","weighted");
                JSONArray weightsJsonArray = new JSONArray();
                for(int i=1;i<=NewPoll.weightAdapter.getItemCount();i++){
                    weightsJsonArray.put(new JSONObject().put("vote",i).put("weight", NewPoll.weights[i-1]));
                }
                jsonBody.put("weights",weightsJsonArray);
            }
            else{
                NewPoll.isWeighted = false;
                jsonBody.put("votingType","normal");
            }
            // The voter list is sent only when the vote type equals "private".
            if(NewPoll.poll.getVoteType().compareTo("private")==0){
                jsonBody.put("voters",new JSONArray(NewPoll.voterEmails));
            }
            if(NewPoll.poll.isControlled()){
                jsonBody.put("controlled",true);
            }
            else{
                jsonBody.put("controlled",false);
            }
            Log.i("API", "create_poll: "+jsonBody.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On success, the progress dialog is dismissed, the returned id is stored, the pager moves
        // forward one page and the cross icon is refreshed. When "success" is false, only the
        // dialog is dismissed.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(progressDialog!=null)
                            progressDialog.dismiss();
                        try {
                            Log.i("API","onResponse: "+response);
                            if(response.getBoolean("success")){
                                NewPoll.poll.setId(response.getString("id"));
                                viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
                                NewPoll.updateCrossIcon();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.i("API", "on JSON Error: ");
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if(progressDialog!=null)
                    progressDialog.dismiss();
                error.printStackTrace();
                Toast.makeText(getContext(),"Oops! Please try again later",Toast.LENGTH_SHORT).show();
            }
        }){
            // Every request carries the stored login token in the x-auth header, read from User
            // when the headers are built.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth", user.getUserDetails().get("token"));
                return headers;
            }
        };
        APIURL.queue(getContext()).add(jsonObjectRequest);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_step3, container, false);
        // Provides the token used in the x-auth header of both requests.
        user = new User(getContext());
        voteTypeGroup = view.findViewById(R.id.select_radios);
        weightedRadio = view.findViewById(R.id.radio_weighted);
        weightedVotesLayout = view.findViewById(R.id.rl_weighted_votes);
        weightsList = view.findViewById(R.id.rv_weights);
        addMoreButton = view.findViewById(R.id.add_more);
        removeMoreButton = view.findViewById(R.id.remove_more);
        twoButtonsLayout = view.findViewById(R.id.two_buttons);
        publishButton = view.findViewById(R.id.publish);
        questionIcon = view.findViewById(R.id.img_question);
        weightedQuestionIcon = view.findViewById(R.id.img_question_weighted_votes);

        questionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Info")
                        .setCancelable(true)
                        .setMessage("NORMAL POLL: Voters need to select their top candidate.\n" +
                                "WEIGHTED POLL: Voters need give preferences to top m candidates out of n, where each preference has some weight.");
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        weightedQuestionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Info")
                        .setCancelable(true)
                        .setMessage("The default weights being displayed are the best to conduct the poll for given no. of candidates.\n" +
                                "You can only set weight for ATMOST n-1 preferences.\n" +
                                "You have to set ATLEAST 2 preferences.");
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The start time must be at least 600000 ms (10 minutes) after now. For example,
                // with now = 1,000,000, a start of 1,600,000 passes and 1,599,999 shows the error
                // dialog.
                if(System.currentTimeMillis()+600000 <= NewPoll.poll.getStartTime()) {
                    if(!InternetConnection.checkConnection(getContext())) {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), "No Internet Connection", Snackbar.LENGTH_LONG).show();
                    } else {
                        // The dialog cannot be cancelled, so the user must press Verify or Cancel.
                        // Verify creates the shared progressDialog before sending, because both
                        // request chains dismiss or update that same field.
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                        View mView = getLayoutInflater().inflate(R.layout.password, null);
                        final EditText password = mView.findViewById(R.id.pwd);
                        builder.setMessage("Enter your password")
                                .setTitle("Password")
                                .setCancelable(false)
                                .setView(mView)
                                .setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        progressDialog = new ProgressDialog(getContext());
                                        progressDialog.setTitle("Create Poll");
                                        progressDialog.setMessage("Verifying Password...");
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();
                                        // The progress dialog stays open through password
                                        // verification and poll creation; a callback of one of
                                        // these steps dismisses it.
                                        verify_password(APIURL.url + "auth/verify/password",password.getText().toString());
                                    }
                                })
                                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        android.support.v7.app.AlertDialog alertDialog = builder.create();
                        alertDialog.setTitle("Password");
                        alertDialog.show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Error")
                            .setCancelable(true)
                            .setMessage("Start Time of your poll should ATLEAST be 10 minutes after Current Time during Publishing the poll.");
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

        addMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This guard repeats the bound from changeButtons. The counter is raised before
                // get(), so the newly reached entry is the one passed to updateList.
                if(weightStep < NewPoll.choices.size()-2){
                    ++weightStep;
                    Log.i("debug",NewPoll.choices.get(weightStep).toString());
                    NewPoll.weightAdapter.updateList(NewPoll.choices.get(weightStep));
                    weightsList.scrollToPosition(weightStep);
                    changeButtons();
                }
            }
        });

        removeMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the add handler: the step never drops below 1, so at least two entries
                // stay listed, and updateList is called with no argument after the decrement.
                if(weightStep > 1){
                    --weightStep;
                    Log.i("debug",NewPoll.choices.get(weightStep).toString());
                    NewPoll.weightAdapter.updateList();
                    weightsList.scrollToPosition(weightStep);
                    changeButtons();
                }
            }
        });

        // The adapter and the list are set up lazily on the first selection change, and weightStep
        // is reset to 1 only at that point. Because the adapter lives on NewPoll, later instances
        // of this page reuse it along with the current step. The visibility switch then runs on
        // every change.
        voteTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if(NewPoll.weightAdapter==null){
                    NewPoll.weightAdapter = new VoteWeightAdapter(getContext(),NewPoll.choices.subList(0,2));
                    weightStep = 1;
                    weightsList.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false));
                    weightsList.setHasFixedSize(true);
                    weightsList.setAdapter(NewPoll.weightAdapter);
                    changeButtons();
                }
                // Only radio_normal hides the weight controls; any other checked id shows them.
                if(i==R.id.radio_normal){
                    weightedVotesLayout.setVisibility(View.GONE);
                    weightsList.setVisibility(View.GONE);
                    twoButtonsLayout.setVisibility(View.GONE);
                } else {
                    weightedVotesLayout.setVisibility(View.VISIBLE);
                    weightsList.setVisibility(View.VISIBLE);
                    twoButtonsLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Posts the password with the same x-auth header. On success it updates the progress message
     * and chains into create_poll; when "success" is false it dismisses the dialog and shows the
     * server's "error" string. A malformed response or a network error dismisses the dialog and
     * shows a generic message.
     */
    public void verify_password(String url,String password){

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("password",password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("API vote", url+"\nonResponse: " + response);
                        try {
                            if(response.getBoolean("success")){
                                if(progressDialog!=null)
                                    progressDialog.setMessage("Creating...");
                                create_poll(APIURL.url + "poll/new");
                            } else {
                                if(progressDialog!=null)
                                    progressDialog.dismiss();
                                Toast.makeText(getContext(), response.getString("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            if(progressDialog!=null)
                                progressDialog.dismiss();
                            e.printStackTrace();
                            Toast.makeText(getContext(),"Oops! Please try again later",Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if(progressDialog!=null)
                    progressDialog.dismiss();
                error.printStackTrace();
                Toast.makeText(getContext(),"Oops! Please try again later",Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth", user.getUserDetails().get("token"));
                return headers;
            }
        };
        APIURL.queue(getContext()).add(jsonObjectRequest);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
