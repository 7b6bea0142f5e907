/*
 * Lists voter names from the intent's "voters" string-list extra, one per line, and tints the
 * status bar with the "color" extra on Android 5.0 and later. Without extras the list stays empty.
 * The back arrow always returns to the previous screen.
 */
package com.zenlavio;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

public class VotersListFromDetails extends AppCompatActivity {

    ListView votersList;
    ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voters_list_from_details);
        votersList = findViewById(R.id.list);
        backButton = findViewById(R.id.back);
        // Skips all setup when the intent has no extras, so nothing reads a missing bundle.
        if(getIntent()!=null && getIntent().getExtras()!=null && !getIntent().getExtras().isEmpty()){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window=getWindow();
                // setStatusBarColor has no effect unless the window draws system bar backgrounds.
                // Color.parseColor accepts forms like "#RRGGBB" and throws
                // IllegalArgumentException otherwise.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(getIntent().getExtras().getString("color")));
            }
            // The built-in one-line row layout shows each voter string in its single text view.
            ArrayAdapter arrayAdapter = new ArrayAdapter(this,android.R.layout.simple_list_item_1,getIntent().getExtras().getStringArrayList("voters"));
            votersList.setAdapter(arrayAdapter);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
}
