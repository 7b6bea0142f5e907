/*
 * Runs a four-page poll-creation wizard inside a CustomViewPager whose swiping is turned off, so
 * pages change only through setCurrentItem calls. Each page change rebuilds a row of non-clickable
 * radio buttons that shows progress. When page 2 is reached, the weighted option and the
 * add_more/remove_more buttons are turned on or off from the size of choices and step3.weightStep.
 * The static fields hold poll data for the step fragments and outlive any single activity
 * instance. The cross image either closes the activity or steps back one page, and updateCrossIcon
 * picks its icon from the current page.
 */
package com.zenlavio;

import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

public class NewPoll extends AppCompatActivity {

    /**
     * Static so that updateCrossIcon can reach it. It is null until onCreate has run.
     */
    static ImageView crossImage;

    /**
     * Rebuilds the progress row with layouts.length-1 dots, which is three for the four layouts,
     * so the final page has no dot of its own. Dots before currentPage are checked and tinted
     * colorPrimary, the dot at currentPage is checked and tinted dark, and later dots stay
     * unchecked in the disabled colour. For example, currentPage 1 gives primary, dark, grey, and
     * currentPage 3 gives three primary dots. The layouts field must be set before this is called.
     */
    public void addBottomDots(int currentPage){
        dotLabels = new TextView[layouts.length-1];
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // One params object is shared by every dot, so they all get the same 15-pixel side
        // margins.
        params.setMargins(15,0,15,0);
        Log.d("aa", String.valueOf(progressSlider.getChildCount()));
        dots = new RadioButton[layouts.length-1];
        // Clears the previous row so that each call replaces the dots instead of adding more.
        progressLayout.removeAllViews();
        for(int i=0;i<dots.length;i++){
            dots[i] = new RadioButton(this);
            dots[i].setLayoutParams(params);
            if(i<currentPage){
                dots[i].setTextColor(getResources().getColor(R.color.colorPrimary));
                dots[i].setSelected(true);
                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_enabled}, // disabled
                                new int[]{android.R.attr.state_enabled} // enabled
                        },
                        new int[] {
                                getResources().getColor(R.color.disabled), // disabled
                                getResources().getColor(R.color.colorPrimary) // enabled
                        }
                );
                // setButtonTintList exists only from API 21, so older devices keep the default
                // radio tint.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dots[i].setButtonTintList(colorStateList);
                }
                // A new RadioButton starts unchecked, so toggling it once checks it.
                dots[i].toggle();
            }
            else if(i==currentPage){
                dots[i].setTextColor(getResources().getColor(R.color.dark));
                dots[i].setSelected(true);
                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_enabled}, // disabled
                                new int[]{android.R.attr.state_enabled} // enabled
                        },
                        new int[] {
                                getResources().getColor(R.color.disabled), // disabled
                                getResources().getColor(R.color.dark) // enabled
                        }
                );
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dots[i].setButtonTintList(colorStateList);
                }
                dots[i].toggle();
            }
            else{
                dots[i].setTextColor(getResources().getColor(R.color.disabled));
                dots[i].setSelected(false);
            }
            // The user cannot change the step by tapping a dot.
            dots[i].setClickable(false);
            progressLayout.addView(dots[i]);
        }
    }

    LinearLayout progressLayout;
    TextView[] dotLabels;
    RadioButton[] dots;
    private int[] layouts;
    static Poll poll;
    CustomViewPager progressSlider;
    PagerAdapter pagerAdapter;
    Button fromButton;
    static boolean isWeighted;
    static int[] weights;
    static List<String> voterEmails, candidateNames;
    static List<Pair<String, String>> choices;
    static VoteWeightAdapter weightAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_poll);
        progressSlider = findViewById(R.id.ProgressSlider);
        // With paging off, the pager moves only when the cross image or the step fragments call
        // setCurrentItem.
        progressSlider.setPagingEnabled(false);

        progressLayout = findViewById(R.id.Progress);

        // In the code here, only the length of this array is used, in addBottomDots.
        layouts = new int[]{R.layout.fragment_step1, R.layout.fragment_step2, R.layout.fragment_step3,
                                    R.layout.fragment_step_final};

        // The adapter also stores the pager statically, and NewPollAdapter.getPager later returns
        // it to the cross-icon code.
        pagerAdapter = new NewPollAdapter(getSupportFragmentManager(), progressSlider);
        // This has to come after layouts is assigned, because addBottomDots reads layouts.length.
        addBottomDots(0);
        progressSlider.setAdapter(pagerAdapter);
        // Keeps fragments up to two pages away alive, so that page 2's views can be found with
        // findViewById while it is shown.
        progressSlider.setOffscreenPageLimit(2);

        fromButton = findViewById(R.id.From);

        // The field is static and could still point to an adapter from an earlier instance, so it
        // is cleared until the weight step sets it again.
        weightAdapter = null;
        progressSlider.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                addBottomDots(i);
                if(i == 2) {
                    // choices must be non-null by the time page 2 is selected. The weighted option
                    // is offered only when there are more than two choices.
                    if(choices.size()<=2){
                        findViewById(R.id.radio_weighted).setEnabled(false);
                        findViewById(R.id.radio_weighted).setClickable(false);
                    }
                    else if(choices.size()>2){
                        findViewById(R.id.radio_weighted).setEnabled(true);
                        findViewById(R.id.radio_weighted).setClickable(true);
                    }

                    // As in step3.changeButtons: with 5 choices, remove_more is disabled at
                    // weightStep 1 and add_more at weightStep 3.
                    if (step3.weightStep == 1){
                        // Tint and enabled state are set together so that the button looks the way
                        // it behaves.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            findViewById(R.id.remove_more).setBackgroundTintList(
                                    getResources().getColorStateList(R.color.disabled_tint_list));
                        }
                        findViewById(R.id.remove_more).setEnabled(false);
                    }
                    else{
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            findViewById(R.id.remove_more).setBackgroundTintList(
                                    getResources().getColorStateList(R.color.enabled_tint_list));
                        }
                        findViewById(R.id.remove_more).setEnabled(true);
                    }

                    if (step3.weightStep == choices.size()-2){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            findViewById(R.id.add_more).setBackgroundTintList(
                                    getResources().getColorStateList(R.color.disabled_tint_list));
                        }
                        findViewById(R.id.add_more).setEnabled(false);
                    }
                    else{
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            findViewById(R.id.add_more).setBackgroundTintList(
                                    getResources().getColorStateList(R.color.enabled_tint_list));
                        }
                        findViewById(R.id.add_more).setEnabled(true);
                    }

                    // Stays null until other code sets it. When set, the weight list is redrawn
                    // against the current choices.
                    if (weightAdapter!=null){
                        weightAdapter.notifyDataSetChanged();
                    }

                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        crossImage = findViewById(R.id.img_cross);
        crossImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pages 0 and 3 leave the wizard, so the final page never goes back to page 2. On
                // the other pages the pager moves back one step. After that, getCurrentItem
                // returns the new page: going from 1 to 0 shows the close icon, and going from 2
                // to 1 shows the back arrow.
                currentPager = NewPollAdapter.getPager();
                if(currentPager.getCurrentItem()==0 || currentPager.getCurrentItem()==3){
                    onBackPressed();
                }
                else{
                    currentPager.setCurrentItem(currentPager.getCurrentItem()-1);
                    if(currentPager.getCurrentItem()==0 || currentPager.getCurrentItem()==3){
                        crossImage.setImageResource(R.drawable.ic_close_black_24dp);
                    }
                    else if(currentPager.getCurrentItem()==1){
                        crossImage.setImageResource(R.drawable.ic_back);
                    }
                }
            }
        });
    }

    /**
     * Shared by the click handler and updateCrossIcon, and refreshed from NewPollAdapter on each
     * use.
     */
    static CustomViewPager currentPager;

    /**
     * Pages 1 and 2 get the back arrow, and pages 0 and 3 get the close icon. It needs crossImage
     * and the adapter's pager to be set already, which onCreate does.
     */
    static void updateCrossIcon(){
        currentPager = NewPollAdapter.getPager();
        if(currentPager.getCurrentItem()==1 || currentPager.getCurrentItem()==2){
            crossImage.setImageResource(R.drawable.ic_back);
        }
        if(currentPager.getCurrentItem()==0 || currentPager.getCurrentItem()==3){
            crossImage.setImageResource(R.drawable.ic_close_black_24dp);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
