/*
 * Pages through the three slide layouts with a Next button. On the last page it stores first =
 * false in the private status preferences and opens LoginSignUp in this screen's place.
 */
package com.zenlavio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The first-launch pages. Leaving the last one records that the first launch is over.
 */
public class Slider extends AppCompatActivity {

    ViewPager slider;
    Button nextButton;
    int[] layouts = {R.layout.slide1, R.layout.slide2, R.layout.slide3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider);

        slider = findViewById(R.id.slider);
        nextButton = findViewById(R.id.next);
        slider.setAdapter(new SliderAdapter(this, layouts));

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three layouts, Next advances from pages 0 and 1 and leaves the screen from
                // page 2. getCurrentItem also follows swipes, so the button acts on whichever page
                // is showing.
                if (slider.getCurrentItem() < layouts.length - 1) {
                    slider.setCurrentItem(slider.getCurrentItem() + 1);
                } else {
                    getSharedPreferences("status", MODE_PRIVATE).edit().putBoolean("first", false).apply();
                    startActivity(new Intent(Slider.this, LoginSignUp.class));
                    finish();
                }
            }
        });
    }
}
