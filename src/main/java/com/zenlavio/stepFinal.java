/*
 * Provides the confirmation page shown after the poll is created, whose single button opens the
 * poll's detail screen. It copies the poll fields from NewPoll's static state into Intent extras,
 * including a status derived from the start and end times compared with the current time. The
 * weight list is sent only when step3's create_poll has flagged the poll as weighted. After
 * launching the detail screen it finishes the hosting activity.
 */
package com.zenlavio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

public class stepFinal extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;


    /**
     * Typed as step2's listener interface rather than the one declared in this class.
     */
    private step2.OnFragmentInteractionListener mListener;
    Button viewPollButton;
    /**
     * Static and overwritten by each newInstance call.
     */
    static CustomViewPager viewPager;

    public stepFinal() {
        // Required empty public constructor
    }

    public static stepFinal newInstance(String param1, CustomViewPager pager) {
        stepFinal fragment = new stepFinal();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        viewPager = pager;
        fragment.setArguments(args);
        return fragment;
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
        View view = inflater.inflate(R.layout.fragment_step_final, container, false);

        viewPollButton = view.findViewById(R.id.view_poll);

        viewPollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), PollFullDetails.class);
                i.putExtra("id", NewPoll.poll.getId());
                i.putExtra("color",NewPoll.poll.getColor());
                i.putExtra("post",NewPoll.poll.getPost());
                i.putExtra("org",NewPoll.poll.getOrg());
                // The count extra is passed as the string "0".
                i.putExtra("count","0");
                String status;
                // Active when start <= now <= end; "Yet to be started" when now < start; otherwise
                // Past. For example, with start 100 and end 200, a now of 150 gives Active, 50
                // gives "Yet to be started" and 250 gives Past.
                if(NewPoll.poll.getStartTime()<=System.currentTimeMillis() && System.currentTimeMillis()<=NewPoll.poll.getEndTime()){
                    status = "Active";
                } else if(System.currentTimeMillis() < NewPoll.poll.getStartTime()){
                    status = "Yet to be started";
                } else {
                    status = "Past";
                }
                i.putExtra("status",status);
                i.putExtra("pollType",NewPoll.poll.getVoteType());
                if(NewPoll.poll.getVoteType().compareTo("private")==0){
                    i.putStringArrayListExtra("voters",new ArrayList<String>(NewPoll.voterEmails));
                }
                // The number of weights copied is the adapter's current row count, taken from
                // NewPoll.weights starting at index 0.
                if(NewPoll.isWeighted){
                    i.putExtra("votingType","weighted");
                    ArrayList<Integer> arr = new ArrayList<>();
                    for(int j=0;j<NewPoll.weightAdapter.getItemCount();j++){
                        arr.add(NewPoll.weights[j]);
                    }
                    i.putIntegerArrayListExtra("weight",arr);
                } else {
                    i.putExtra("votingType","normal");
                }
                i.putStringArrayListExtra("candidates",new ArrayList<String>(NewPoll.candidateNames));
                // Finishing the host activity after the launch means Back does not return to the
                // creation pages.
                startActivity(i);
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
