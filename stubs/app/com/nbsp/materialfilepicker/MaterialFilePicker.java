/*
 * Stand-in for the MaterialFilePicker library, which no package registry serves. It has only the
 * members that step2 calls. start() opens FilePickerActivity, which hands the chosen file's path
 * back to the fragment as the extra "result_file_path", under the given request code.
 */
package com.nbsp.materialfilepicker;

import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.regex.Pattern;

public class MaterialFilePicker {

    private Fragment fragment;
    private int requestCode;
    private Pattern filter = Pattern.compile(".*");
    private boolean hiddenFiles;

    public MaterialFilePicker withSupportFragment(Fragment fragment) {
        this.fragment = fragment;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public MaterialFilePicker withFilter(Pattern filter) {
        this.filter = filter;
        return this;
    }

    public MaterialFilePicker withHiddenFiles(boolean hiddenFiles) {
        this.hiddenFiles = hiddenFiles;
        return this;
    }

    public void start() {
        Intent intent = new Intent(fragment.getContext(), FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.EXTRA_FILTER, filter.pattern());
        intent.putExtra(FilePickerActivity.EXTRA_HIDDEN, hiddenFiles);
        fragment.startActivityForResult(intent, requestCode);
    }
}
