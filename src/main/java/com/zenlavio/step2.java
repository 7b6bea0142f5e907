/*
 * Runs the candidate and voter step of building a poll. Candidates are typed into a field or read
 * from the first sheet of a one-column .xlsx file. They are kept as (name, label) pairs in
 * candidates and shown through AddCandidateAdapter, while a second one-column sheet can fill the
 * voter e-mail list. An upload click passes a storage permission check, readFile opens the file
 * picker, and onActivityResult parses the picked file by request code. After each change
 * enableSubmitIfReady gates the settings button, which copies the list, vote type and weights into
 * the static NewPoll fields and pages forward; viewPager must be set through newInstance first.
 */
package com.zenlavio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nbsp.materialfilepicker.MaterialFilePicker;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Fragment whose state lives partly in its view fields and partly in static NewPoll fields that
 * the rest of the poll flow reads.
 */
public class step2 extends Fragment {

    /**
     * Static, so every instance shares it and it holds whichever pager the latest newInstance call
     * passed; only the settings button uses it, to page forward.
     */
    static CustomViewPager viewPager;
    /**
     * Source of the "1.", "2." labels on candidates. It goes down on remove and is reset on
     * upload and with the list when the view is built, so labels stay consecutive.
     */
    int candidateCount = 0;
    /**
     * A fresh dialog is built for each picker result, and every path out of onActivityResult
     * dismisses it.
     */
    ProgressDialog uploadDialog;
    /**
     * Remembers which picker to open, 100 for voters or 101 for candidates, across the permission
     * request; both upload clicks request the permission under code 1, so the permission callback
     * reads this field to know which file to ask for.
     */
    int pendingRequestCode = 100;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    ImageView questionIcon;
    ImageView voterInfoIcon;
    RecyclerView candidateList;
    AddCandidateAdapter candidateAdapter;
    EditText candidateInput;
    Button settingsButton;
    Button removeButton, selectButton;
    /**
     * Each pair is (name, label), where the label is candidateCount right after the add plus a
     * dot, so the third entry gets "3.". The list is rebuilt empty in onCreateView.
     */
    List<Pair<String, String>> candidates;
    CheckBox publicCheck, controlledCheck;
    ImageView addButton;
    TextView candidatesListLabel;

    // Whether the typed name is already in the candidate list
    private boolean has_string() {

        boolean flag = false;
        String name = candidateInput.getText().toString().trim();
        // Compares the trimmed input with each stored name exactly and case-sensitively, stopping
        // at the first match; an empty list gives false.
        for (ListIterator<Pair<String, String>> iter = candidates.listIterator(); iter.hasNext(); ) {
            String a = iter.next().first;
            if (a.equals(name)) {
                Log.d("jjj", "aa");
                flag = true;
                break;
            }
        }
        return flag;
    }

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public step2() {
    }

    /**
     * Puts param1 into the arguments and the pager into the static field. No value is stored under
     * ARG_PARAM2, so onCreate reads null for mParam2.
     */
    public static step2 newInstance(String param1, CustomViewPager pager) {
        step2 fragment = new step2();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        viewPager = pager;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses the fragment's own requestPermissions, so the answer arrives in this fragment's
     * onRequestPermissionsResult rather than only in the activity's.
     */
    private void requestPermission(String permission, int code) {
        requestPermissions(new String[]{permission}, code);
        Log.d("mm", "De di");
    }

    /**
     * The dialog cannot be cancelled; its OK button asks for the permission again under the same
     * code, so the flow re-enters onRequestPermissionsResult.
     */
    private void showExplanation(String title,
                                 String message,
                                 final String permission,
                                 final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    /**
     * Enables the settings button only with at least two candidates and either Public ticked or
     * more than one voter e-mail. With 3 candidates, Public off and one e-mail it stays disabled;
     * with 2 candidates and Public on it is enabled.
     */
    public void enableSubmitIfReady() {
        boolean isReady = (candidates.size() > 1);
        // The question icon shakes whenever fewer than two candidates exist, whatever the voter
        // side holds; callers shake the voter icon themselves.
        if (!isReady) {
            Animation animFadeout = AnimationUtils.loadAnimation(this.getContext(), R.anim.shake);
            questionIcon.startAnimation(animFadeout);
        }
        isReady = isReady
                && ((NewPoll.voterEmails != null && NewPoll.voterEmails.size() > 1) || publicCheck.isChecked());
        if (isReady) {
            settingsButton.setEnabled(true);
            settingsButton.setTextColor(Color.parseColor("#707070"));
            settingsButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_enabled, 0);
        } else {
            settingsButton.setEnabled(false);
            settingsButton.setTextColor(Color.parseColor("#bebebe"));
            settingsButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,  R.drawable.ic_arrow_disabled, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // Request code 100 loads the voter e-mail list, 101 loads the candidate names
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog is shown before resultCode is checked, so it also appears for a cancelled
        // pick and is closed by the common tail at the end of the method.
        uploadDialog = new ProgressDialog(getContext());
        uploadDialog.setTitle("Upload File");
        uploadDialog.setMessage("Uploading...");
        uploadDialog.setCancelable(false);
        uploadDialog.show();
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                // The picker returns the chosen path in this extra; the stream and workbook opened
                // from it are closed by try-with-resources on every path, including the early
                // return.
                String filePath = data.getStringExtra("result_file_path");
                try (FileInputStream inp = new FileInputStream(new File(filePath));
                     Workbook w = WorkbookFactory.create(inp)) {
                    // Only the first sheet is read; any other sheets are ignored.
                    Sheet s = w.getSheetAt(0);
                    int row_count = s.getPhysicalNumberOfRows();
                    // The voter list is replaced before parsing. If a row has more than one cell,
                    // the rows read before it stay in the list.
                    NewPoll.voterEmails = new ArrayList<String>();
                    Row row;
                    int j = 0;
                    // Walks the physical row count. A row with no cells adds nothing and is
                    // accepted; a row with two or more cells ends the import with the format
                    // message.
                    for (int i = 0; i < row_count; i++) {
                        row = s.getRow(i);
                        j = row.getPhysicalNumberOfCells();
                        if (j <= 1) {
                            for (int k = 0; k < j; k++) {
                                Log.i("debug", "onActivityResult: " + row.getCell(k).getStringCellValue());
                                // getStringCellValue throws on a non-text cell, such as a number.
                                // The catch block then ends the import, drops the rows added so
                                // far and says the file is invalid.
                                NewPoll.voterEmails.add(row.getCell(k).getStringCellValue());
                                // Set after each accepted address, so it reads "File Uploaded"
                                // once any address has been read, even if a later row is rejected.
                                selectButton.setText("File Uploaded");
                            }
                            continue;
                        }
                        Toast.makeText(getContext(), "Invalid Excel Format: .xlsx file should ONLY contain" +
                                " ONE column with all the Email ID's", Toast.LENGTH_LONG).show();
                        if (uploadDialog != null){
                            uploadDialog.dismiss();
                        }
                        enableSubmitIfReady();
                        // Shakes the voter icon only when the kept list has at most one address
                        // and Public is off, the same case in which enableSubmitIfReady keeps the
                        // button disabled for lack of voters.
                        if(NewPoll.voterEmails == null || NewPoll.voterEmails.size() <= 1){
                            if(!publicCheck.isChecked()){
                                Animation animFadeout = AnimationUtils.loadAnimation(this.getContext(), R.anim.shake);
                                voterInfoIcon.startAnimation(animFadeout);
                            }
                        }
                        // Returning here skips the common tail, so the remove button keeps
                        // whatever state it had.
                        return;
                    }
                    if (uploadDialog != null) uploadDialog.dismiss();
                    enableSubmitIfReady();
                } catch (Exception e) {
                    e.printStackTrace();
                    NewPoll.voterEmails = new ArrayList<String>();
                    Toast.makeText(getContext(), "Invalid Excel Format: .xlsx file should ONLY contain" +
                            " ONE column with all the Email ID's", Toast.LENGTH_LONG).show();
                    if (uploadDialog != null) uploadDialog.dismiss();
                    enableSubmitIfReady();
                }
                if (uploadDialog != null) uploadDialog.dismiss();
            } else if (requestCode == 101) {
                String filePath = data.getStringExtra("result_file_path");
                try (FileInputStream inp = new FileInputStream(new File(filePath));
                     Workbook w = WorkbookFactory.create(inp)) {
                    Sheet s = w.getSheetAt(0);
                    int row_count = s.getPhysicalNumberOfRows();
                    // The list is cleared in place and a new adapter bound before any row is read,
                    // so typed candidates are discarded even if the file then fails.
                    // candidateCount restarts at 0, so names from the file are labelled "1.", "2."
                    // and so on.
                    candidates.clear();
                    candidateAdapter = new AddCandidateAdapter(getContext(), candidates);
                    candidateList.setAdapter(candidateAdapter);
                    candidateInput.setText("");
                    candidateCount = 0;
                    Row row;
                    int j = 0;
                    for (int i = 0; i < row_count; i++) {
                        row = s.getRow(i);
                        j = row.getPhysicalNumberOfCells();
                        if (j <= 1) {
                            for (int k = 0; k < j; k++) {
                                Log.i("debug", "onActivityResult: " + row.getCell(k).getStringCellValue());
                                Log.i("debug", "onClick: \n" + candidates.toString());
                                candidateCount++;
                                // Names go in as the cell text, without the trim or duplicate
                                // check the add button applies; the fourth accepted name gets the
                                // label "4.".
                                Pair<String, String> item = new Pair<String, String>(row.getCell(k).getStringCellValue(), String.valueOf(candidateCount) + ".");
                                candidates.add(item);
                                candidateAdapter.updateList(item);
                                // The label turns into underlined text once a name is read, and it
                                // keeps its click listener, so it can load another file, which
                                // again replaces the list.
                                candidatesListLabel.setText(Html.fromHtml("<u>Candidate List Uploaded</u>"));
                            }
                            // Runs for every accepted row, including empty ones, keeping the
                            // newest entry in view and the input field empty.
                            candidateList.scrollToPosition(candidates.size() - 1);
                            candidateInput.setText("");
                            continue;
                        }
                        Toast.makeText(getContext(), "Invalid Excel Format: .xlsx file should ONLY contain" +
                                " ONE column with all names", Toast.LENGTH_LONG).show();
                        if (uploadDialog != null){
                            uploadDialog.dismiss();
                        }
                        enableSubmitIfReady();
                        // Only an empty list disables the remove button here; a non-empty partial
                        // list keeps the button's earlier state because the return skips the tail.
                        if(candidates.size() <= 0){
                            removeButton.setEnabled(false);
                            removeButton.setBackground(getResources().getDrawable(R.drawable.ic_remove_disabled));
                            Animation animFadeout = AnimationUtils.loadAnimation(this.getContext(), R.anim.shake);
                            questionIcon.startAnimation(animFadeout);
                        }
                        return;
                    }

                    if (uploadDialog != null) uploadDialog.dismiss();
                    enableSubmitIfReady();
                } catch (Exception e) {
                    // Unlike the voter branch, the candidate list is not cleared on an exception,
                    // so names added before the failing row remain.
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Invalid Excel Format: .xlsx file should ONLY contain" +
                            " ONE column with all names", Toast.LENGTH_LONG).show();
                    if (uploadDialog != null) uploadDialog.dismiss();
                    enableSubmitIfReady();
                }
                if (uploadDialog != null) uploadDialog.dismiss();
            }
            enableSubmitIfReady();
        }
        // Runs after every result, cancelled or not. It enables the remove button whenever at
        // least one candidate exists, and disables it on an empty list.
        if (uploadDialog != null) uploadDialog.dismiss();
        enableSubmitIfReady();
        if(candidates.size() <= 0){
            removeButton.setEnabled(false);
            removeButton.setBackground(getResources().getDrawable(R.drawable.ic_remove_disabled));
            Animation animFadeout = AnimationUtils.loadAnimation(this.getContext(), R.anim.shake);
            questionIcon.startAnimation(animFadeout);
        }
        else{
            removeButton.setEnabled(true);
            removeButton.setBackground(getResources().getDrawable(R.drawable.ic_remove_dark));
        }
    }

    /**
     * Forwards the URI only while a listener is set; onDetach clears it.
     */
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
        View view = inflater.inflate(R.layout.fragment_step2, container, false);
        // Each time the view is built the voter list is emptied, so a voter file loaded before the
        // view was recreated must be loaded again.
        NewPoll.voterEmails = new ArrayList<String>();
        candidateList = view.findViewById(R.id.rv_candidate);
        addButton = view.findViewById(R.id.add_button);
        removeButton = view.findViewById(R.id.remove_button);
        candidateInput = view.findViewById(R.id.text_add_candidate);
        settingsButton = view.findViewById(R.id.customize_settings);
        selectButton = view.findViewById(R.id.select);
        publicCheck = view.findViewById(R.id.radio_public);
        controlledCheck = view.findViewById(R.id.radio_controlled);
        questionIcon = view.findViewById(R.id.img_question);
        voterInfoIcon = view.findViewById(R.id.img_question_voters_list);
        candidatesListLabel = view.findViewById(R.id.candidates_list);


        // Shows the candidate rules in a dismissible dialog; the same icon shakes when fewer than
        // two candidates exist.
        questionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Info")
                        .setCancelable(true)
                        .setMessage("Add ATLEAST 2 candidates to create a poll.\n" +
                                "No two candidates should have same name.\n" +
                                "Use the \"-\" button to remove the last added candidate from the list.");
                        builder.create().show();
            }
        });

        // Explains the private, controlled and public modes that the check boxes below switch
        // between.
        voterInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Info")
                        .setCancelable(true)
                        .setMessage("Private Polling: Upload the .xlsx file containing the list of all the eligible voters.\nThe file should contain only ONE column with all the Email IDs in that column only.\nNo other format will be accepted.\n\nControlled Polling: Select \"Controlled\" if you want the voters of your PRIVATE poll to come and vote on a booth\n\nPublic Polling: All the users of Zenlavio are allowed to cast their vote");
                        builder.create().show();
            }
        });



        // Candidates and their counter restart with the view, so the remove button starts disabled
        // because there is nothing to remove.
        candidates = new ArrayList<>();
        candidateCount = 0;
        removeButton.setEnabled(false);
        removeButton.setBackground(getResources().getDrawable(R.drawable.ic_remove_disabled));
        Log.d("mnmn", "hereeee");
        // enableSubmitIfReady only touches candidates, publicCheck, settingsButton and
        // questionIcon, all assigned above, so it can run before the adapter is set; with an empty
        // list it disables settings and shakes the question icon.
        enableSubmitIfReady();
        candidateAdapter = new AddCandidateAdapter(getContext(), candidates);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        candidateList.setLayoutManager(llm);
        candidateList.setHasFixedSize(true);
        candidateList.setAdapter(candidateAdapter);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animFadeout = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                // Accepts text only when it is non-blank after trimming and not already a
                // candidate; the size check skips has_string on an empty list. For example "  Bob
                // " is stored as "Bob", and a later "Bob" is refused with a shake of the input.
                if (!candidateInput.getText().toString().trim().isEmpty() && !(candidates.size() > 0 && has_string())) {
                    // The first successful add enables removal, which the remove handler relies on
                    // never running against an empty list.
                    removeButton.setEnabled(true);
                    removeButton.setBackground(getResources().getDrawable(R.drawable.ic_remove_dark));
                    Log.i("debug", "onClick: \n" + candidates.toString());
                    candidateCount++;
                    Pair<String, String> item = new Pair<String, String>(candidateInput.getText().toString().trim(), String.valueOf(candidateCount) + ".");
                    candidates.add(item);
                    candidateAdapter.updateList(item);
                    candidateList.scrollToPosition(candidates.size() - 1);
                    candidateInput.setText("");
                } else {
                    candidateInput.startAnimation(animFadeout);
                }
                enableSubmitIfReady();
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("debug", "onClick: \n" + candidates.toString());
                // Checked before removing: taking out the only candidate disables the button, so
                // it cannot be pressed on an empty list where get(size - 1) would throw.
                if (candidates.size() == 1) {
                    removeButton.setEnabled(false);
                    removeButton.setBackground(getResources().getDrawable(R.drawable.ic_remove_disabled));
                }
                Pair<String, String> item = candidates.get(candidates.size() - 1);
                candidates.remove(candidates.size() - 1);
                // Keeps labels consecutive: removing "3." and then adding a name labels it "3."
                // again.
                candidateCount--;
                candidateAdapter.updateList();
                candidateList.scrollToPosition(candidates.size() - 1);
                // The removed name goes back into the input with the cursor at its end, so it can
                // be edited and added again.
                candidateInput.setText(item.first);
                candidateInput.setSelection(candidateInput.getText().length());
                enableSubmitIfReady();
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // choices gets its own list holding the same pairs, and candidateNames gets just
                // the names, in list order.
                NewPoll.choices = new ArrayList<Pair<String, String>>(candidates);
                NewPoll.candidateNames = new ArrayList<String>();
                for (Pair<String, String> item : candidates) {
                    NewPoll.candidateNames.add(item.first);
                }
                // One slot fewer than candidates; since the button is only enabled with two or
                // more, the array has at least one slot, e.g. 2 candidates give {3}.
                NewPoll.weights = new int[NewPoll.choices.size() - 1];

                // The type follows the Public box, so a voter list loaded before ticking Public
                // still gives "public".
                if (!publicCheck.isChecked()) {
                    NewPoll.poll.setVoteType("private");
                } else {
                    NewPoll.poll.setVoteType("public");
                }
                // The listeners below keep Controlled unchecked whenever Public is checked, so a
                // public poll is always sent as not controlled.
                if (controlledCheck.isChecked()){
                    NewPoll.poll.setControlled(true);
                } else {
                    NewPoll.poll.setControlled(false);
                }

                // Each slot holds candidates + 1 - 2*i, never less than 1. With 4 candidates they are
                // {5, 3, 1}; with 5 they are {6, 4, 2, 1}, because 6 - 6 = 0 is raised to 1.
                for (int i = 0; i < NewPoll.weights.length; i++) {
                    if ((NewPoll.choices.size() + 1) - (2 * i) < 1) {
                        NewPoll.weights[i] = 1;
                    } else {
                        NewPoll.weights[i] = NewPoll.choices.size() + 1 - (2 * i);
                    }
                }
                // Advances the static pager one page and then lets NewPoll refresh its cross icon.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                NewPoll.updateCrossIcon();
            }
        });
        enableSubmitIfReady();


        // Ticking Public disables the voter upload and unchecks and disables Controlled;
        // unchecking Controlled fires its listener, which enables Public again. Unticking Public
        // re-enables upload and Controlled and shakes the voter icon when fewer than two addresses
        // are loaded.
        publicCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectButton.setEnabled(false);
                    controlledCheck.setChecked(false);
                    controlledCheck.setEnabled(false);
                    selectButton.setTextColor(getResources().getColor(R.color.disabled));
                }else{
                    selectButton.setEnabled(true);
                    controlledCheck.setEnabled(true);
                    selectButton.setTextColor(getResources().getColor(R.color.dark));
                    if(NewPoll.voterEmails == null || NewPoll.voterEmails.size() <= 1){
                        if(!publicCheck.isChecked()){
                            Animation animFadeout  = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                            voterInfoIcon.startAnimation(animFadeout);
                        }
                    }
                }
                enableSubmitIfReady();
            }
        });
        // Ticking Controlled unchecks Public first, which runs Public's listener (upload and
        // Controlled enabled, possible shake), and then disables Public, so the two boxes are
        // never both checked. Unticking Controlled only makes Public selectable again.
        controlledCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    publicCheck.setChecked(false);
                    publicCheck.setEnabled(false);
                    selectButton.setEnabled(true);
                    selectButton.setTextColor(getResources().getColor(R.color.dark));
                    if(NewPoll.voterEmails == null || NewPoll.voterEmails.size() <= 1){
                        if(!publicCheck.isChecked()){
                            Animation animFadeout  = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                            voterInfoIcon.startAnimation(animFadeout);
                        }
                    }
                }else{
                    publicCheck.setEnabled(true);
                }
                enableSubmitIfReady();
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved before the permission check, so both the immediate path and the path
                // through onRequestPermissionsResult open the voter picker.
                pendingRequestCode = 100;
                int permissionCheck = ActivityCompat.checkSelfPermission(getContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE);

                if(permissionCheck != PackageManager.PERMISSION_GRANTED){
                    // True after an earlier plain denial, so the user sees the explanation before
                    // the system prompt.
                    if(shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)){
                        showExplanation("Permission Needed", "Storage permission is necessary", Manifest.permission.READ_EXTERNAL_STORAGE, 1);
                    }else{
                        requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 1);
                    }
                }else{
                    //permission granted
                    readFile(pendingRequestCode);
                }
            }
        });
        candidatesListLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same permission flow as the voter button, but with 101 so the picked file fills
                // the candidate list.
                pendingRequestCode = 101;
                int permissionCheck = ActivityCompat.checkSelfPermission(getContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE);

                if(permissionCheck != PackageManager.PERMISSION_GRANTED){
                    if(shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)){
                        showExplanation("Permission Needed", "Storage permission is necessary", Manifest.permission.READ_EXTERNAL_STORAGE, 1);
                    }else{
                        requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 1);
                    }
                }else{
                    //permission granted
                    readFile(pendingRequestCode);
                }
            }
        });
        enableSubmitIfReady();
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener means onButtonPressed does nothing once the fragment is detached.
        mListener = null;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("mm", "Result aaya");
        // Only code 1 is handled; the file to read comes from pendingRequestCode, not from this
        // code.
        if(requestCode == 1){
            // After a denial that may still be asked again, the explanation reappears and
            // re-requests, repeating until the user grants or denies for good. When granted, this
            // check is false and the grant branch below runs.
            if(shouldShowRequestPermissionRationale(permissions[0])){
                showExplanation("Permission Needed", "Storage permission is necessary", Manifest.permission.READ_EXTERNAL_STORAGE, 1);
            }else{
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    readFile(pendingRequestCode);
                }else{
                    // Reached when denied with no rationale, which the message treats as a
                    // permanent denial; OK opens this app's details page in system settings.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Error")
                            .setCancelable(false)
                            .setMessage("You have denied the permission forever. To upload the file Allow STORAGE permission from settings.")
                            .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
                    builder.create().show();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts the picker as a support-fragment launch, so its result reaches this fragment's
     * onActivityResult with the given code, 100 or 101. The pattern is case-sensitive, so only
     * files whose names end in lowercase ".xlsx" match; hidden entries are listed too.
     */
    public void readFile(int code){
        // Initialize a new MaterialFilePicker instance
        new MaterialFilePicker()
                .withSupportFragment(step2.this)
                .withRequestCode(code)
                .withFilter(Pattern.compile(".*\\.xlsx$")) // Filtering files and directories by file name using regexp
                .withHiddenFiles(true) // Show hidden files and folders
                .start();
    }

    /**
     * Callback a host can register to receive URIs passed to onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
