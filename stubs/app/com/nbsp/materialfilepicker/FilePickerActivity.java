/*
 * Stand-in for the MaterialFilePicker library's picker screen (see MaterialFilePicker). It lists
 * the files of the device's storage folder whose names match the filter, hidden ones only when
 * asked, and returns the chosen one's path as the extra "result_file_path".
 */
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class FilePickerActivity extends Activity {

    static final String EXTRA_FILTER = "filter";
    static final String EXTRA_HIDDEN = "hidden";
    public static final String RESULT_FILE_PATH = "result_file_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Pattern filter = Pattern.compile(getIntent().getStringExtra(EXTRA_FILTER));
        boolean hidden = getIntent().getBooleanExtra(EXTRA_HIDDEN, false);

        final List<File> files = new ArrayList<>();
        File[] all = Environment.getExternalStorageDirectory().listFiles();
        for (File file : all == null ? new File[0] : all) {
            // Only plain files directly in the storage folder are listed, with no folders to open,
            // whereas the library's picker lets the user browse into subfolders.
            if (file.isFile() && filter.matcher(file.getName()).matches() && (hidden || !file.isHidden())) {
                files.add(file);
            }
        }
        Collections.sort(files);
        List<String> names = new ArrayList<>();
        for (File file : files) names.add(file.getName());

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, files.get(position).getAbsolutePath()));
                finish();
            }
        });
        setContentView(list);
    }
}
