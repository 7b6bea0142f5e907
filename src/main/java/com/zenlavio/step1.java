/*
 * Builds the first page of the new-poll pager: title and organisation fields, colour radio buttons
 * made in code from two parallel arrays, and start and end buttons that reuse ChangeTime's picker.
 * Next checks the fields and the times, stores a Poll in NewPoll.poll, and moves the pager to page
 * 1. The pager comes from the static field that newInstance sets, so newInstance must have run
 * before Next is tapped, and the latest call wins across all instances.
 */
package com.zenlavio;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.Calendar;

/**
 * First step of building a poll: its title, organisation, colour and time.
 */
public class step1 extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    /**
     * The name at each index labels the hex colour at the same index in COLORS, so the two arrays
     * must keep the same length and order.
     */
    private static final String[] COLOR_NAMES = {"Indigo", "Teal", "Pink", "Orange"};
    private static final String[] COLORS = {"#3F51B5", "#00796B", "#C2185B", "#E65100"};

    static CustomViewPager viewPager;
    EditText titleInput, orgInput;
    RadioGroup colorGroup;
    Button fromButton, toButton, nextButton;
    Calendar startTime, endTime;

    public step1() {
    }

    public static step1 newInstance(String param1, CustomViewPager pager) {
        step1 fragment = new step1();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        viewPager = pager;
        fragment.setArguments(args);
        return fragment;
    }

    // Shakes the field and says what is missing when it is empty
    private boolean isEmpty(EditText field, String message) {
        // A filled field returns false with no side effect; a field of only spaces counts as
        // empty.
        if (!field.getText().toString().trim().isEmpty()) return false;
        field.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake));
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step1, container, false);
        titleInput = view.findViewById(R.id.poll_title);
        orgInput = view.findViewById(R.id.poll_org);
        colorGroup = view.findViewById(R.id.poll_colors);
        fromButton = view.findViewById(R.id.From);
        toButton = view.findViewById(R.id.To);
        nextButton = view.findViewById(R.id.next);

        for (int i = 0; i < COLORS.length; i++) {
            RadioButton colorButton = new RadioButton(getContext());
            // RadioGroup's check and getCheckedRadioButtonId work through ids, so each generated
            // button needs a unique one.
            colorButton.setId(View.generateViewId());
            colorButton.setText(COLOR_NAMES[i]);
            colorButton.setTextColor(Color.parseColor(COLORS[i]));
            // The hex string is kept as the tag, and Next reads it back as the poll colour.
            colorButton.setTag(COLORS[i]);
            colorGroup.addView(colorButton);
            // Checking the first colour means the group already has a selection when Next is
            // tapped.
            if (i == 0) colorGroup.check(colorButton.getId());
        }

        // The start defaults to the next hour with seconds and milliseconds cleared, and the end
        // to one day later. For example, at 14:23:45 the start is 15:23:00 and the end is 15:23:00
        // the next day.
        startTime = Calendar.getInstance();
        startTime.add(Calendar.HOUR_OF_DAY, 1);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
        // clone gives the end its own Calendar. If both buttons shared one object, each picker
        // would edit the same time.
        endTime = (Calendar) startTime.clone();
        endTime.add(Calendar.DAY_OF_MONTH, 1);
        ChangeTime.showTime(fromButton, "From: ", startTime);
        ChangeTime.showTime(toButton, "To: ", endTime);

        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeTime.pickDateTime(getContext(), fromButton, "From: ", startTime);
            }
        });
        toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeTime.pickDateTime(getContext(), toButton, "To: ", endTime);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check short-circuits, so with an empty title only the title shakes and the
                // organisation is not checked.
                if (isEmpty(titleInput, "Enter the title") || isEmpty(orgInput, "Enter the organisation")) return;
                // As in ChangeTime, an end equal to the start is refused too.
                if (endTime.getTimeInMillis() <= startTime.getTimeInMillis()) {
                    Toast.makeText(getContext(), "The end must be after the start", Toast.LENGTH_SHORT).show();
                    return;
                }
                String color = (String) colorGroup.findViewById(colorGroup.getCheckedRadioButtonId()).getTag();
                // The Poll is built from an empty string, the trimmed organisation and title, the
                // colour hex, and both times in epoch milliseconds.
                NewPoll.poll = new Poll("", orgInput.getText().toString().trim(), titleInput.getText().toString().trim(),
                        color, startTime.getTimeInMillis(), endTime.getTimeInMillis());
                // The page is changed in code, which works even if swiping on the pager is turned
                // off.
                viewPager.setCurrentItem(1);
                NewPoll.updateCrossIcon();
            }
        });
        return view;
    }
}
