/*
 * Activity that lets the user browse folders and return one path. onCreate wires the list, the Up
 * and Select controls, then finds the start folder. showFolder refills mEntries and the adapter in
 * the same order, so a list position indexes mEntries directly. mCurrent holds the folder on
 * screen, which Up climbs from and Select returns, and finishWith ends the activity with the
 * chosen absolute path.
 */
package com.weldabex.ttssetup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Folder chooser. Extras: START_PATH (first folder shown), SET_TITLE_TEXT, MUST_SELECT_DIR (only a
 * folder can be picked) and FORMAT_FILTER (extensions of the files listed beside the folders).
 * The picked path returns as RESULT_PATH with RESULT_OK.
 */
public class GenericFileDialog extends AppCompatActivity {
    public static final String START_PATH = "START_PATH";
    public static final String RESULT_PATH = "RESULT_PATH";
    public static final String MUST_SELECT_DIR = "MUST_SELECT_DIR";
    public static final String SET_TITLE_TEXT = "SET_TITLE_TEXT";
    public static final String FORMAT_FILTER = "FORMAT_FILTER";

    private File mCurrent;
    private final ArrayList<File> mEntries = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StyleManager.applyAppStyle(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);
        String title = getIntent().getStringExtra(SET_TITLE_TEXT);
        if (title != null)
            setTitle(title);

        ListView lv = (ListView) findViewById(android.R.id.list);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter rows were added in mEntries order, so the clicked position gives the
                // matching File.
                File f = mEntries.get(position);
                // A folder is opened. A file is returned only when MUST_SELECT_DIR is false;
                // otherwise clicking it does nothing.
                if (f.isDirectory())
                    showFolder(f);
                else if (!getIntent().getBooleanExtra(MUST_SELECT_DIR, false))
                    finishWith(f);
            }
        });
        findViewById(R.id.fd_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the file-system root getParentFile is null, so Up does nothing there.
                if (mCurrent.getParentFile() != null)
                    showFolder(mCurrent.getParentFile());
            }
        });
        findViewById(R.id.fd_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select returns the folder on screen, whatever MUST_SELECT_DIR says.
                finishWith(mCurrent);
            }
        });

        String start = getIntent().getStringExtra(START_PATH);
        // Without START_PATH browsing starts at "/"; a relative path is resolved against the
        // process working folder.
        File f = new File(start == null ? "/" : start).getAbsoluteFile();
        // Climbs to the nearest existing folder: for "/data/x/missing.txt" where only /data/x
        // exists, it stops at /data/x, and if nothing exists it ends at the root.
        while (!f.isDirectory() && f.getParentFile() != null)
            f = f.getParentFile();
        showFolder(f);
    }

    /** Lists the folder's subfolders, then its files that match FORMAT_FILTER, each sorted by name. */
    void showFolder(File dir) {
        mCurrent = dir;
        ((TextView) findViewById(R.id.fd_path)).setText(dir.getAbsolutePath());
        String[] exts = getIntent().getStringArrayExtra(FORMAT_FILTER);
        File[] files = dir.listFiles();
        // listFiles gives null for an unreadable folder or an I/O error; an empty array then shows
        // an empty list.
        if (files == null)
            files = new File[0];
        // Files sort by path, and all share this parent, so both the folder group and the file
        // group come out in name order.
        Arrays.sort(files);
        mEntries.clear();
        for (File f : files)
            if (f.isDirectory())
                mEntries.add(f);
        // Without FORMAT_FILTER no files are listed, only folders.
        if (exts != null)
            for (File f : files)
                for (String e : exts)
                    if (f.isFile() && f.getName().toLowerCase().endsWith("." + e.toLowerCase())) {
                        mEntries.add(f);
                        break;
                    }
        mAdapter.clear();
        for (File f : mEntries)
            mAdapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        mAdapter.notifyDataSetChanged();
    }

    private void finishWith(File f) {
        Intent result = new Intent();
        result.putExtra(RESULT_PATH, f.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }
}
