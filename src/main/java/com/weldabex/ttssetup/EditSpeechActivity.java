/*
 * Lets the user edit the per-language list of text replacement rules applied to speech and try
 * them out by ear. fillPatternList loads the rules for the voice locale through CldWrapper into
 * _repl, which backs the ListView adapter. selectItem copies a rule into the spinner, checkbox and
 * edit fields, and onSave writes the fields back. After every change saveReplacements rewrites the
 * whole replace-<iso3>.txt file in _configDir. _editedItemPos (-1 for a new rule), mEditingItem
 * (editor shown) and mFound (search hits, or null) are shared by the button, menu and search
 * handlers. Export and import copy rule files between _configDir and a chosen folder on a
 * background task.
 */
package com.weldabex.ttssetup;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.icu.text.Normalizer2;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class EditSpeechActivity extends AppCompatActivity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them to tell
     * the language selector, voice list, export folder and import folder results apart.
     */
    private static final int LANG_SEL_REQUEST = 10;
    private static final int TTS_RETURN_REQUEST = 11;
    private static final int EXPORT_SPEECH_REQUEST = 12;
    private static final int IMPORT_SPEECH_REQUEST = 13;
    /**
     * The engine, voice locale and voice name come from the launching intent or from the language
     * selector result. They select the TTS voice, and _voiceLocale also decides which language's
     * rules are loaded.
     */
    private String _engine;
    private String _voiceLocale;
    private String _voiceName;
    private Spinner _spinner;
    private CheckBox _matchWordsCB;
    private EditText _pattEdit, _replEdit, _textEdit, _textEditRepl;

    private ListView _lv;
    private ArrayAdapter<StringReplace> _adapter;
    /**
     * _iso3Lang names both the rule file replace-<iso3>.txt and the language the native extractor
     * is initialised for.
     */
    private String _lang, _iso3Lang, _configDir;
    /**
     * Backing list of the adapter, in the same order as the rule file. It is changed in place and
     * followed by notifyDataSetChanged, so the list view and the saved file stay in step.
     */
    private ArrayList<StringReplace> _repl = new ArrayList<StringReplace>();
    /**
     * Index in _repl of the rule being edited. -1 means a new rule that onSave will append.
     */
    private int _editedItemPos = -1;
    private ArrayList<String> _voices = null;
    /**
     * Start folder for the export and import folder dialogs; updated to the last folder chosen.
     */
    private String lastExpImpPath = "/sdcard";
    /**
     * True while the item editor is shown; onPrepareOptionsMenu hides the search item then.
     */
    private boolean mEditingItem = false;
    /**
     * Static, so the last submitted query outlives this activity instance and is put back into the
     * search field when search is expanded again.
     */
    private static String mLastQuery = "";

    private TextToSpeech _tts = null;
    /**
     * Text waiting for a newly created TTS engine; _initTts speaks it and then clears it.
     */
    private String _textToSpeakOnInit = null;

    protected static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * Ascending indexes of rules matching the last search, or null when search is not active.
     * While it is set, the up and down buttons jump between hits instead of moving the rule.
     */
    private ArrayList<Integer> mFound = null;

    /**
     * When the test area shows the replaced result (the input field is GONE), any edit of the
     * pattern or replacement flips it back to the raw input, so a stale result is never left on
     * screen.
     */
    private TextWatcher _tw = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override public void afterTextChanged(Editable s) {
            if (_textEdit.getVisibility() == View.GONE) {
                onClickTestView(null);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView so the inflated views already use the
        // chosen style.
        StyleManager.applyAppStyle(this, false);

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        _engine = intent.getStringExtra(VoiceSelectorActivity.SELECTED_ENGINE);
        // Without an engine extra, the system default synthesizer is used.
        if (_engine == null) _engine = Settings.Secure.getString(getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH);
        _voiceLocale = intent.getStringExtra(VoiceSelectorActivity.SELECTED_VOICE_LOC);
        _voiceName = intent.getStringExtra(VoiceSelectorActivity.SELECTED_VOICE_NAME);
        _configDir = intent.getStringExtra(VoiceSelectorActivity.CONFIG_DIR);
        if (_configDir == null) {
            Lt.alert(this, "_configDir is null! Fix it!!");
            finish();
        }
        setContentView(R.layout.edit_speech);
        _spinner = (Spinner)findViewById(R.id.spinner);
        _matchWordsCB = (CheckBox)findViewById(R.id.match_words);
        _pattEdit = (EditText)findViewById(R.id.editPattern);
        _replEdit = (EditText)findViewById(R.id.editReplace);
        _textEdit = (EditText)findViewById(R.id.editText);
        _textEditRepl = (EditText)findViewById(R.id.editTextRepl);
        // An optional test sentence from the caller prefills the test input.
        if (getIntent().hasExtra(VoiceSelectorActivity.REPL_TEST_SENTENCE)) {
            _textEdit.setText(getIntent().getStringExtra(VoiceSelectorActivity.REPL_TEST_SENTENCE));
        }

        _lv = (ListView)findViewById(android.R.id.list);

        // Spinner positions 0, 1 and 2 are the rule kinds case-sensitive, case-insensitive and
        // regex. selectItem sets the position from a rule's kind, and onSave reads the kind back
        // from the position.
        ArrayAdapter<CharSequence> aa = ArrayAdapter.createFromResource(this, R.array.search_kinds, android.R.layout.simple_spinner_item);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner.setAdapter(aa);
        _spinner.setSelection(0);
        _spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Whole-word matching only applies to the two literal kinds, so the checkbox is
                // hidden for regex.
                _matchWordsCB.setVisibility(position < 2 ? View.VISIBLE : View.GONE);
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The list must be loaded and the adapter set before showList checks for an empty list and
        // before the first row is clicked to fill the editor fields.
        fillPatternList();
        showList();
        if (_repl.size() > 0) {
            ListAdapter ala = _lv.getAdapter();
            _lv.performItemClick(null, 0, ala.getItemId(0));
        }
        ImageButton lb = (ImageButton)findViewById(R.id.lang_button);
        // The language button is hidden on platforms older than API 14.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            lb.setVisibility(View.GONE);
        else
            lb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v2) {
                    changeLang();
                }
            });
        findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty string starts a blank new rule.
                onAddButton("");
            }
        });

        findViewById(R.id.edit_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The editor only opens when a row is selected.
                if (_editedItemPos > -1 && _editedItemPos < _repl.size()) {
                    showItemEditor();
                }
            }
        });

        findViewById(R.id.del_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteSelected();
            }
        });

        findViewById(R.id.speak_repl_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                speakReplacement();
            }
        });

        findViewById(R.id.speak_test_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                say(getTestString(true));
            }
        });

        // A long press moves the selected rule to the very start or end of the list instead of by
        // one step.
        findViewById(R.id.list_up).setOnLongClickListener(onLongClickMoveUp);
        findViewById(R.id.list_down).setOnLongClickListener(onLongClickMoveDown);

        // The watchers are attached only after the first row has filled the fields, so that
        // initial fill does not toggle the test view.
        _pattEdit.addTextChangedListener(_tw);
        _replEdit.addTextChangedListener(_tw);
    }

    @Override
    protected void onNewIntent(Intent i) {
        // The search intent's query is only logged here; searching is done by the SearchView
        // listener.
        String findStr = i.getStringExtra(SearchManager.QUERY);
        if ( findStr != null ) {
            Lt.d("EditSpeechActivity findStr = ", findStr);
        }
        super.onNewIntent(i);
    }

    private void onAddButton(String s) {
        // _editedItemPos -1 makes onSave append a new rule. Spinner position 1 makes
        // case-insensitive the default kind, and both fields get the same starting text.
        _lv.setItemChecked(-1, true);
        _editedItemPos = -1;
        _spinner.setSelection(1);
        _pattEdit.setText(s);
        _replEdit.setText(s);
        showItemEditor();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.speech_edit_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.eds_search);

        final SearchView sv = (SearchView)MenuItemCompat.getActionView(searchItem);

        if (sv != null) {
            // In the night theme the search field text and hint are made white.
            if (StyleManager.isNightTheme()) {
                EditText et = (EditText)sv.findViewById(android.support.v7.appcompat.R.id.search_src_text);
                if (et != null) {
                    et.setTextColor(getResources().getColor(R.color.white));
                    et.setHintTextColor(getResources().getColor(R.color.white));
                }
            }

            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Lt.d("Search submit pressed: ", query);
                    // Stores the query for later restoring, collects the hits and selects the
                    // first one. Edit, delete and the up/down buttons are shown only when there
                    // are hits, since up/down now step through them.
                    mLastQuery = query;
                    mFound = findAll(query);
                    if (mFound.size() > 0) {
                        findViewById(R.id.edit_button).setVisibility(View.VISIBLE);
                        findViewById(R.id.del_button).setVisibility(View.VISIBLE);
                        findViewById(R.id.list_up).setVisibility(View.VISIBLE);
                        findViewById(R.id.list_down).setVisibility(View.VISIBLE);
                        int found = mFound.get(0);
                        _lv.performItemClick(null, found, _lv.getAdapter().getItemId(found));
                    } else {
                        findViewById(R.id.edit_button).setVisibility(View.INVISIBLE);
                        findViewById(R.id.del_button).setVisibility(View.INVISIBLE);
                        findViewById(R.id.list_up).setVisibility(View.INVISIBLE);
                        findViewById(R.id.list_down).setVisibility(View.INVISIBLE);
                        Toast.makeText(EditSpeechActivity.this, R.string.hts_text_not_found, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });

            MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // While search is expanded, adding and language change are hidden. Edit,
                        // delete and up/down stay invisible until a submit finds hits. The query
                        // is restored in a posted runnable so it is set after the view has
                        // expanded.
                        findViewById(R.id.lang_button).setVisibility(View.GONE);
                        findViewById(R.id.add_button).setVisibility(View.GONE);
                        findViewById(R.id.edit_button).setVisibility(View.INVISIBLE);
                        findViewById(R.id.del_button).setVisibility(View.INVISIBLE);
                        findViewById(R.id.list_up).setVisibility(View.INVISIBLE);
                        findViewById(R.id.list_down).setVisibility(View.INVISIBLE);
                        sv.post(new Runnable(){
                            @Override
                            public void run() {
                                if (mLastQuery != null)
                                    sv.setQuery(mLastQuery, false);
                            }});

                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Clearing mFound here returns the up and down buttons to moving rules.
                        mFound = null;
                        findViewById(R.id.lang_button).setVisibility(View.VISIBLE);
                        findViewById(R.id.add_button).setVisibility(View.VISIBLE);
                        findViewById(R.id.edit_button).setVisibility(View.VISIBLE);
                        findViewById(R.id.del_button).setVisibility(View.VISIBLE);
                        findViewById(R.id.list_up).setVisibility(View.VISIBLE);
                        findViewById(R.id.list_down).setVisibility(View.VISIBLE);
                        return true; // true to collapse, false to not collapse
                   }
                });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // showList and showItemEditor both call invalidateOptionsMenu, so switching between list
        // and editor collapses any open search. The collapse listener then clears mFound.
        stopSearch(menu);
        try {
            // Guarded in case the search item is absent from the menu.
            menu.findItem(R.id.eds_search).setVisible(!mEditingItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Returns true only when an expanded search view was found and collapsed.
     */
    private boolean stopSearch(Menu menu) {
        MenuItem sitem = getExpSearch(menu);
        if (sitem != null) {
            MenuItemCompat.collapseActionView(sitem);
            return true;
        }
        return false;
    }

    /**
     * Returns the search item only while its action view is expanded, otherwise null.
     */
    protected MenuItem getExpSearch(Menu menu) {
        MenuItem item = menu.findItem(R.id.eds_search);
        if (item != null) {
            if (! MenuItemCompat.isActionViewExpanded(item))
                return null;
            return item;
        }
        return null;
    }

    private MenuItem mLastMenuItem = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Remembered so that onRequestPermissionsResult can repeat the same export or import once
        // storage permission is granted.
        mLastMenuItem = item;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up navigation: save a pending edit first
            if (saveEdit())
                return true;
        } else if (id == R.id.export_speech) {
            // Export and import both open the folder dialog at the last used path; the chosen path
            // comes back in onActivityResult. Import also passes a "txt" format filter. Both
            // return true even when only the permission prompt was shown.
            if (checkPermissions()) {
                Intent expIntent = new Intent(getBaseContext(), GenericFileDialog.class);
                expIntent.putExtra(GenericFileDialog.START_PATH, lastExpImpPath);
                expIntent.putExtra(GenericFileDialog.MUST_SELECT_DIR, true);
                expIntent.putExtra("SELECTION_MODE", 0);
                expIntent.putExtra(GenericFileDialog.SET_TITLE_TEXT, getString(R.string.hts_exp_speech_folder));
                startActivityForResult(expIntent, EXPORT_SPEECH_REQUEST);
            }
            return true;
        } else if (id == R.id.import_speech) {
            if (checkPermissions()) {
                Intent impIntent = new Intent(getBaseContext(), GenericFileDialog.class);
                impIntent.putExtra(GenericFileDialog.START_PATH, lastExpImpPath);
                impIntent.putExtra(GenericFileDialog.MUST_SELECT_DIR, true);
                impIntent.putExtra("SELECTION_MODE", 1);
                impIntent.putExtra(GenericFileDialog.SET_TITLE_TEXT, getString(R.string.hts_imp_speech_folder));
                String[] ff = {"txt"};
                impIntent.putExtra(GenericFileDialog.FORMAT_FILTER, ff);
                startActivityForResult(impIntent, IMPORT_SPEECH_REQUEST);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The "editWord" extra is removed after use, so a later onStart does not reopen the
        // editor. Example: " Dr " is trimmed to "Dr". If a kind-1 rule with pattern "dr" exists,
        // testMatch accepts it and that rule opens. Otherwise a new rule prefilled with "Dr" is
        // started.
        String editWord = getIntent().getStringExtra("editWord");
        if (editWord != null) {
            getIntent().removeExtra("editWord");
            editWord = editWord.trim();
            if (editWord.length() > 0) {
                for (int i=0; i<_repl.size(); ++i) {
                    if (_repl.get(i).testMatch(editWord)) {
                        selectItem(i);
                        showItemEditor();
                        return;
                    }
                }
                onAddButton(editWord);
            }
        }
    }

    protected void onStop() {
        super.onStop();
    }

    public void onClickMoveUp(View v) {
        if (mFound != null) {
            // In search mode, hits are scanned from the end to find the nearest one above the
            // current row. Example: mFound [2,5,9] with row 5 selects 2; with row 2 nothing
            // qualifies and the not-found toast appears.
            for (int i=mFound.size()-1; i>=0; --i) {
                int found = mFound.get(i);
                if (found < _editedItemPos) {
                    _lv.performItemClick(null, found, _lv.getAdapter().getItemId(found));
                    return;
                }
            }
            Toast.makeText(EditSpeechActivity.this, R.string.hts_text_not_found, Toast.LENGTH_SHORT).show();
        } else if (_editedItemPos > 0 && _editedItemPos < _repl.size()) {
            StringReplace sr = _repl.get(_editedItemPos);
            _repl.set(_editedItemPos, _repl.get(_editedItemPos-1));
            _repl.set(_editedItemPos-1, sr);
            _editedItemPos--;
            saveReplacements();
            _adapter.notifyDataSetChanged();
            showList();
            _lv.performItemClick(null, _editedItemPos, _lv.getAdapter().getItemId(_editedItemPos));
        }
    }

    public void onClickMoveDown(View v) {
        if (mFound != null) {
            // In search mode the first hit below the current row is chosen. Example: mFound
            // [2,5,9] with row 5 selects 9.
            for (int found : mFound) {
                if (found > _editedItemPos) {
                    _lv.performItemClick(null, found, _lv.getAdapter().getItemId(found));
                    return;
                }
            }
            Toast.makeText(EditSpeechActivity.this, R.string.hts_text_not_found, Toast.LENGTH_SHORT).show();
        } else if (_editedItemPos >= 0 && _editedItemPos < _repl.size()-1) {
            StringReplace sr = _repl.get(_editedItemPos);
            _repl.set(_editedItemPos, _repl.get(_editedItemPos+1));
            _repl.set(_editedItemPos+1, sr);
            _editedItemPos++;
            saveReplacements();
            _adapter.notifyDataSetChanged();
            showList();
            _lv.performItemClick(null, _editedItemPos, _lv.getAdapter().getItemId(_editedItemPos));
        }
    }
    
    View.OnLongClickListener onLongClickMoveUp = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Moves the selected rule to index 0. Example: [a,b,c] with c selected becomes [c,a,b]
            // with position 0. The confirmation can be turned off through the "eds_mvs_ask"
            // preference using the dialog's checkbox.
            if (_editedItemPos > 0 && _editedItemPos < _repl.size()) {
                // The rule is captured before the dialog so the callback moves the same object.
                // The callback still removes at _editedItemPos as it is when confirmed.
                final StringReplace sr = _repl.get(_editedItemPos);
                if (AndyUtil.getPrefs().getBoolean("eds_mvs_ask", true)) {
                    AndyUtil.askWithOption(EditSpeechActivity.this, 0, R.string.hts_move_start, android.R.string.yes, android.R.string.no, R.string.hts_do_not_show, false, new AndyUtil.AskListener() {
                        @Override
                        public void onPositive(DialogInterface dialog, boolean checkBoxResult) {
                            if (checkBoxResult)
                                AndyUtil.getPrefs().edit().putBoolean("eds_mvs_ask", false).apply();
                            _repl.remove(_editedItemPos);
                            _repl.add(0, sr);
                            _editedItemPos = 0;
                            saveReplacements();
                            _adapter.notifyDataSetChanged();
                            showList();
                            _lv.performItemClick(null, _editedItemPos, _lv.getAdapter().getItemId(_editedItemPos));
                        }
                    });
                } else {
                    _repl.remove(_editedItemPos);
                    _repl.add(0, sr);
                    _editedItemPos = 0;
                    saveReplacements();
                    _adapter.notifyDataSetChanged();
                    showList();
                    _lv.performItemClick(null, _editedItemPos, _lv.getAdapter().getItemId(_editedItemPos));
                }
                return true;
            }
            return false;
        }
    };

    View.OnLongClickListener onLongClickMoveDown = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Moves the selected rule to the end. Example: [a,b,c] with a selected becomes [b,c,a]
            // with position 2. Confirmation is controlled by the "eds_mve_ask" preference.
            if (_editedItemPos >= 0 && _editedItemPos < _repl.size()-1) {
                final StringReplace sr = _repl.get(_editedItemPos);
                if (AndyUtil.getPrefs().getBoolean("eds_mve_ask", true)) {
                    AndyUtil.askWithOption(EditSpeechActivity.this, 0, R.string.hts_move_end, android.R.string.yes, android.R.string.no, R.string.hts_do_not_show, false, new AndyUtil.AskListener() {
                        @Override
                        public void onPositive(DialogInterface dialog, boolean checkBoxResult) {
                            if (checkBoxResult)
                                AndyUtil.getPrefs().edit().putBoolean("eds_mve_ask", false).apply();
                            _repl.remove(_editedItemPos);
                            _repl.add(sr);
                            _editedItemPos = _repl.size()-1;
                            saveReplacements();
                            _adapter.notifyDataSetChanged();
                            showList();
                            _lv.performItemClick(null, _editedItemPos, _lv.getAdapter().getItemId(_editedItemPos));
                        }
                    });
                } else {
                    _repl.remove(_editedItemPos);
                    _repl.add(sr);
                    _editedItemPos = _repl.size()-1;
                    saveReplacements();
                    _adapter.notifyDataSetChanged();
                    showList();
                    _lv.performItemClick(null, _editedItemPos, _lv.getAdapter().getItemId(_editedItemPos));
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Reloads every rule for the current voice locale. The native extractor is initialised for
     * _configDir and the ISO-3 language, then rules are read by index 0, 1, 2 and so on until
     * getReplacementNative returns null. Each triple is kind letter, pattern and replacement.
     */
    private void fillPatternList() {
        _repl.clear();
        Locale locale = LangSupport.localeFromString(_voiceLocale);
        _iso3Lang = LangSupport.getIso3Lang(locale);
        _lang = locale.getDisplayLanguage();
        CldWrapper.initExtractorNative(_configDir, _iso3Lang, 1, null, 0);
        // "%1" in the title string is replaced with the language's display name.
        setTitle( getString(R.string.hts_speech_edit_title).replace("%1", _lang));

        String[] lr = CldWrapper.getReplacementNative(0);
        int x = 0;
        while (lr != null) {
            _repl.add(new StringReplace(lr[0], lr[1], lr[2]));
            lr = CldWrapper.getReplacementNative(++x);
        }

        // A new adapter over the same _repl list is built on every reload. Row text1 shows the
        // pattern and text2 the replacement, coloured for the day or night theme.
        _adapter = new ArrayAdapter<StringReplace>(this, android.R.layout.simple_list_item_activated_2, _repl) {
            public View getView(int pos, View cv, ViewGroup parent) {
                if (cv == null) {
                    LayoutInflater vi = (LayoutInflater) getApplicationContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    cv = vi.inflate(android.R.layout.simple_list_item_activated_2, null);
                }
                StringReplace sr = _repl.get(pos);
                TextView tv1 = (TextView)cv.findViewById(android.R.id.text1);
                TextView tv2 = (TextView)cv.findViewById(android.R.id.text2);
                tv1.setText(sr.pat);
                if (StyleManager.isNightTheme()) {
                    tv1.setTextColor(getResources().getColor(R.color.whitish));
                    tv2.setTextColor(getResources().getColor(R.color.whitish));
                } else {
                    tv1.setTextColor(getResources().getColor(R.color.black));
                }
                try {
                    tv2.setText(sr.str);
                    if (!StyleManager.isNightTheme())
                        tv2.setTextColor(getResources().getColor(R.color.ddkgray));
                } catch (Exception e) {
                }
                return cv;
            }
        };
        // Single choice mode lets the selected row keep its activated highlight.
        _lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        _lv.setAdapter(_adapter);
        _lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adaptView, View view, int position, long id) {
                selectItem(position);
            }
        });
    }

    /**
     * Fills the editor from a rule and undoes wholeWordPattern for display. Example: stored kind 2
     * "(?i)\b\Qdr\E\b" ends with "\E\b", and "\b\Q" is found at 4 after "(?i)", so the editor
     * shows kind 1, pattern "dr" and the checkbox checked.
     */
    private void selectItem(int position) {
        _lv.setSelection(position);
        _editedItemPos = position;
        int kind = _repl.get(position).kind;
        String p = _repl.get(position).pat;

        int matchWordsVisibility = View.VISIBLE;
        if (kind == 2 && p.endsWith("\\E\\b")) {
            int b = p.indexOf("\\b\\Q");
            // Reads as b == 0, or b == 4 with a leading "(?i)". Only those two prefixes are
            // produced by wholeWordPattern.
            if (b == 0 || b == 4 && p.startsWith("(?i)")) {
                // Drops the b + 4 prefix characters and the trailing four characters "\E\b".
                String p2 = p.substring(b + 4, p.length() - 4);
                // A "\E" inside the quoted part means the text is not a single quoted literal, so
                // it stays a regex with the checkbox hidden.
                if (p2.indexOf("\\E") < 0) {
                    kind = b == 0 ? 0 : 1;
                    _matchWordsCB.setChecked(true);
                    p = p2;
                } else
                    matchWordsVisibility = View.GONE;
            } else
                matchWordsVisibility = View.GONE;
        } else if (kind < 2) {
            // A plain literal rule has whole-word matching off.
            _matchWordsCB.setChecked(false);
        } else
            matchWordsVisibility = View.GONE;
        _matchWordsCB.setVisibility(matchWordsVisibility);
        _spinner.setSelection(kind);
        _pattEdit.setText(p);
        _replEdit.setText(_repl.get(position).str);
    }

    @Override
    protected void onPause() {
        // The engine is released whenever the activity pauses; say() creates a new one on the next
        // use.
        TtsWrapper.shutdownTts(_tts);
        _tts = null;
        super.onPause();
    }

    /**
     * Speaks at once if an engine exists, with QUEUE_FLUSH cutting off earlier speech. If speaking
     * throws, the engine is dropped and the code falls through to create a new one. The text is
     * then spoken from _initTts once the engine is ready.
     */
    private void say(String s) {
        if (_tts != null) {
            try {
                TtsWrapper.speak(_tts, s, TextToSpeech.QUEUE_FLUSH, null);
                return;
            } catch (Exception e) {
                Lt.df("in say(), exception: " + e);
                TtsWrapper.shutdownTts(_tts);
                _tts = null;
            }
        }

        _textToSpeakOnInit = s;
        _tts = TtsWrapper.createTts(this, _initTts, _engine);    // to be spoken in onInit callback
    }

    private void speakReplacement() {
        String t = _replEdit.getText().toString();
        say(t);
    }
    
    /**
     * Returns "" when the selected kind is regex and the pattern does not compile; the error
     * dialog has already been shown by then. strip is true only for speaking. Tags are removed
     * first and &lt;/&gt; are unescaped afterwards, so literal angle brackets survive the
     * stripping. If the native call throws, the text is returned as it was before that call.
     */
    private String getTestString(boolean strip) {
        String p = _pattEdit.getText().toString();
        String r = _replEdit.getText().toString();
        int kind = _spinner.getSelectedItemPosition();
        String t = _textEdit.getText().toString();

        if (kind == 2 && !checkRegEx())
            return "";
        // a whole-word literal is tested as onSave() stores it
        if (kind < 2 && _matchWordsCB.isChecked()) {
            p = wholeWordPattern(kind, p);
            kind = 2;
        }
        
        // Only the rule being edited is applied to the test text, not the whole list.
        try {
            t = CldWrapper.applyReplacementNative(t, kind, p, r);
            if (strip) {
                t = CldWrapper.stripTagsTrimNative(t);
                t = t.replaceAll("&lt;", "<");
                t = t.replaceAll("&gt;", ">");
            }
        } catch (Exception e) {
            Lt.df("in speakText() exception: " + e);
        }
        return t;
    }

    /**
     * Toggles the test area between the raw input and the replaced result. The result is computed
     * at the moment of the toggle, without tag stripping.
     */
    public void onClickTestView(View v) {
        Button tvb = (Button)findViewById(R.id.test_view);
        if (_textEdit.getVisibility() == View.GONE) {
            _textEditRepl.setVisibility(View.GONE);
            _textEdit.setVisibility(View.VISIBLE);
            tvb.setText(R.string.hts_test_text);
        } else {
            _textEditRepl.setVisibility(View.VISIBLE);
            _textEdit.setVisibility(View.GONE);
            _textEditRepl.setText(getTestString(false));
            tvb.setText(R.string.hts_test_text_repl);
        }
    }

    /**
     * Applies the selected voice and then speaks any pending text. The finally block clears the
     * pending text even on failure, so it is never spoken later by surprise.
     */
    private TextToSpeech.OnInitListener _initTts = new TextToSpeech.OnInitListener() {
        public void onInit(int status) {
            try {
                TtsWrapper.setVoice(_tts, LangSupport.localeFromString(_voiceLocale), _voiceName);
                if (_textToSpeakOnInit != null)
                    TtsWrapper.speak(_tts, _textToSpeakOnInit, TextToSpeech.QUEUE_FLUSH, null);
            } catch (Exception e) {
                Lt.df("in _ttsInit.OnInit(), expecption e: " + e);
            } finally {
                _textToSpeakOnInit = null;
            }
         }   
    };
    
    /**
     * One replacement rule. kind uses the same 0/1/2 numbering as the spinner positions and the
     * native kind letters.
     */
    class StringReplace {
        int kind; // 0 is case sensitive, 1 is case insens, 2 is regex
        String pat;
        String str;
        
        StringReplace(String spec, String p, String s) {
            // Kind letters from the native reader: 's' gives 0, 'i' gives 1, and any other letter
            // gives regex.
            switch (spec.charAt(0)) {
                case 's': kind = 0; break;
                case 'i': kind = 1; break;
                default:  kind = 2;
            }
            pat = p;
            str = s;
        }

        StringReplace(int k, String p, String s) {
            kind = k;
            pat = p;
            str = s;
        }

        /**
         * Tests whether the whole word matches, not a substring. On API 24+ kind 1 compares NFKC
         * case-folded forms, so "Straße" equals "STRASSE"; the older lowercase path does not. Kind
         * 2 needs a full regex match: "dr\.?" matches "dr" and "dr." but not "drx". An invalid
         * pattern counts as no match.
         */
        boolean testMatch(@NonNull String w) {
            switch (kind) {
                case 0: return w.equals(pat);
                case 1:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Normalizer2 n = Normalizer2.getNFKCCasefoldInstance();
                        return n.normalize(w).equals(n.normalize(pat));
                    } else 
                        return w.toLowerCase().equals(pat.toLowerCase());
                case 2:
                    try {
                        Pattern r = Pattern.compile(pat);
                        return r.matcher(w).matches();
                    } catch (PatternSyntaxException e) { }
                    return false;
            }
            return false;
        }
    }

    /**
     * Collects the indexes of rules that either match the query whole through testMatch, or whose
     * replacement text contains the normalised query. Example: query "doc" finds a rule "Dr" →
     * "Doctor" by its replacement. Indexes come out ascending, as the up/down search stepping
     * expects.
     */
    @NonNull
    private ArrayList<Integer> findAll(String query) {
        ArrayList<Integer> found = new ArrayList<>();
        Normalizer2 n = null;
        String q = query;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            n = Normalizer2.getNFKCCasefoldInstance();
            q = n.normalize(query);
        } else {
            q = query.toLowerCase();
        }
        for (int i=0; i<_repl.size(); ++i) {
            StringReplace s = _repl.get(i);
            if (s.testMatch(query)) {
                found.add(i);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (n.normalize(s.str).contains(q)) {
                    found.add(i);
                }
            } else if (s.str.toLowerCase().contains(q)) {
                found.add(i);
            }
        }
        return found;
    }

    /**
     * Rewrites the whole file from _repl. Kind 0 lines start with '^', kind 2 with '*', kind 1
     * with nothing. Pattern and replacement are each quoted, with embedded quotes doubled.
     * Example: kind 0 "Dr" → "Doctor" is written as ^"Dr" "Doctor".
     */
    private void saveReplacements() {
        String p = _configDir + "/replace-"+_iso3Lang+".txt";
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(p, "UTF-8");
            StringBuilder line = new StringBuilder(128);
            for (StringReplace sr : _repl) {
                if (sr.kind == 0)
                    line.append('^');
                else if (sr.kind == 2)
                    line.append('*');
                line.append('"');
                line.append(sr.pat.replace("\"", "\"\""));
                line.append('"');
                line.append(' ');
                line.append('"');
                line.append(sr.str.replace("\"", "\"\""));
                line.append('"');
                writer.println(line);
                // The builder is emptied and reused for the next line.
                line.delete(0, line.length());
            }
        } catch (IOException e) {
            Lt.df("Failed to save replacement file: " + p + " " + e);
        } finally {
            if (writer != null) {
                writer.flush();
                writer.close();
            }
        }
    }

    /**
     * Asks for confirmation, then removes the selected rule and saves. The selection stays at the
     * same index, which now holds the next rule, or is clamped to the last one. Example: with 3
     * rules, deleting index 2 leaves position 1. On an empty list the editor is cleared instead.
     */
    private void deleteSelected() {
        if (_editedItemPos < 0 || _editedItemPos >= _repl.size()) return;

        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(R.string.hts_delete_sel);
        bld.setCancelable(false);
        bld.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    _repl.remove(_editedItemPos);
                    saveReplacements();
                    _adapter.notifyDataSetChanged();
                } catch ( ArrayIndexOutOfBoundsException e ) {
                }
                showList();
                if (_editedItemPos >= _repl.size())
                    _editedItemPos = _repl.size()-1;
                if (_editedItemPos >= 0) {
                    try {
                        ListAdapter ala = _lv.getAdapter();
                        _lv.performItemClick(null, _editedItemPos, ala.getItemId(_editedItemPos));
                    } catch (Exception e) {
                    }
                } else {
                    _spinner.setSelection(1);
                    _pattEdit.setText("");
                    _replEdit.setText("");
                }
            }
        });
        bld.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // The dialog is shown only when AndyUtil.isActivityOn reports the activity as active.
        if (AndyUtil.isActivityOn(this))
            bld.create().show();
    }

    /**
     * In portrait the list panel replaces the editor panel. In landscape both stay on screen, with
     * the list enabled and the editor's children disabled. The empty-info view stands in for an
     * empty list, and the menu is refreshed for list mode.
     */
    private void showList() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.edit_list).setVisibility(View.VISIBLE);
            findViewById(R.id.edit_repl_item).setVisibility(View.GONE);
        } else {
            _lv.setEnabled(true);
            try {
                // setAlpha is guarded for platforms that lack it.
                _lv.setAlpha(1.0f);
            } catch (NoSuchMethodError e) { }
            enableChildren(findViewById(R.id.edit_item), false);
        }

        View emptyView = findViewById(R.id.emptyInfo);
        if (_repl.size() > 0) {
            emptyView.setVisibility(View.GONE);
            _lv.setVisibility(View.VISIBLE);
            _lv.requestFocus();
        } else {
            _lv.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.requestFocus();
        }
        mEditingItem = false;
        this.invalidateOptionsMenu();
    }

    /**
     * Opens the voice selector for rule editing with the current language; its answer arrives
     * under LANG_SEL_REQUEST.
     */
    private void changeLang() {
        Intent intent = new Intent(this, VoiceSelectorActivity.class);
        intent.putExtra(VoiceSelectorActivity.INIT_LANG, _iso3Lang);
        intent.putExtra(VoiceSelectorActivity.CONFIG_DIR, _configDir);
        intent.putExtra(VoiceSelectorActivity.FOR_REPLACEMENTS, true);
        VoiceSelectorActivity.resetSelector();
        startActivityForResult(intent, LANG_SEL_REQUEST);
    }

    /**
     * A cancelled result or missing data leaves everything unchanged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED || data == null) return;

        // A new voice means a new language, so the rules are reloaded and the first one is opened
        // in the editor.
        if (requestCode == LANG_SEL_REQUEST) {
            _engine = data.getStringExtra(VoiceSelectorActivity.SELECTED_ENGINE);
            _voiceLocale = data.getStringExtra(VoiceSelectorActivity.SELECTED_VOICE_LOC);
            _voiceName = data.getStringExtra(VoiceSelectorActivity.SELECTED_VOICE_NAME);
            fillPatternList();
            showList();
            if (_repl.size() > 0) {
                ListAdapter ala = _lv.getAdapter();
                _lv.performItemClick(null, 0, ala.getItemId(0));
            }
        } else if (requestCode == TTS_RETURN_REQUEST) {
            // The returned voice list is kept and the language selector is opened again.
            _voices = data.getStringArrayListExtra("availableVoices");
            changeLang();
        } else if (requestCode == EXPORT_SPEECH_REQUEST) {
            String path = data.getStringExtra(GenericFileDialog.RESULT_PATH);
            if (path != null)
                exportSpeechTo(path);
        } else if (requestCode == IMPORT_SPEECH_REQUEST) {
            String path = data.getStringExtra(GenericFileDialog.RESULT_PATH);
            if (path != null)
                importSpeechFrom(path);
        }
    }

    /**
     * Saves first so the current language's file is up to date, then copies every replace-xxx.txt
     * in _configDir to the chosen folder on a background task. The report lists only the files
     * whose copy returned true.
     */
    void exportSpeechTo(final String path) {
        saveReplacements();
        lastExpImpPath = path;

        final File[] replaceFiles = new File(_configDir).listFiles(new FileFilter() {
            @Override public boolean accept(File file) {
                if (!file.isDirectory()) {
                    String fn = file.getName().toLowerCase();
                    if (fn.matches("replace-...\\.txt")) {
                        // The three letters between "replace-" and ".txt" are the language code,
                        // e.g. "replace-eng.txt" gives "eng".
                        String iso = fn.substring(8, 11);
                        try {
                            Locale l = new Locale(iso);
                            return true;
                        } catch (Exception e) {
                        }
                    }
                }
                return false;
            }
        });

        if (replaceFiles == null || replaceFiles.length < 1) {
            Lt.alert(this, R.string.hts_nothing_export);
            return;
        }
        // The worker thread fills the report; onPostExecute reads it only after doInBackground has
        // returned.
        final StringBuilder info = new StringBuilder(getString(R.string.hts_speech_exported));
        final ProgressDialog progressDlg = ProgressDialog.show(this, null, getString(R.string.hts_wait), true, false);
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... arg0) {
                Thread.currentThread().setName("EditSpeechActivity.exportSpeechToThread");
                for (File fn : replaceFiles) {
                    File out = new File(path + "/" + fn.getName());
                    if (FileUtil.copyFile(fn, out)) {
                        info.append("  ").append(fn.getName()).append("\n");
                    }
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                try {
                    progressDlg.dismiss();
                    Lt.alert(EditSpeechActivity.this, info.toString());
                } catch (Exception e) {
                }
            }
        }.execute(0);
    }

    /**
     * Lists the replace-xxx.txt files in the chosen folder. The filter also adds each accepted
     * name to the confirmation message. After OK they are copied into _configDir in the
     * background, and the current language's rules are then reloaded from the native side.
     */
    void importSpeechFrom(final String path) {
        lastExpImpPath = path;
        final StringBuilder info = new StringBuilder(getString(R.string.hts_speech_import));
        File[] replaceFiles = new File(path).listFiles(new FileFilter() {
            @Override public boolean accept(File file) {
                if (!file.isDirectory()) {
                    String fn = file.getName().toLowerCase();
                    if (fn.matches("replace-...\\.txt")) {
                        String iso = fn.substring(8, 11);
                        try {
                            Locale l = new Locale(iso);
                            info.append("  ").append(file.getName()).append("\n");
                            return true;
                        } catch (Exception e) {
                        }
                    }
                }
                return false;
            }
        });

        if (replaceFiles == null || replaceFiles.length < 1) {
            Lt.alert(this, R.string.hts_nothing_import);
            return;
        }

        info.append("\n").append(getString(R.string.hts_continue));

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(info.toString());
        adb.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                final ProgressDialog progressDlg = ProgressDialog.show(EditSpeechActivity.this, null, getString(R.string.hts_wait), true, false);
                new AsyncTask<Integer, Integer, Integer>() {
                    @Override
                    protected Integer doInBackground(Integer... arg0) {
                        Thread.currentThread().setName("EditSpeechActivity.importSpeechFromThread");
                        for (File fn : replaceFiles) {
                            // Each file keeps its name, so it takes the place of the same
                            // language's rule file in _configDir.
                            File out = new File(_configDir + "/" + fn.getName());
                            FileUtil.copyFile(fn, out);
                        }
                        return 0;
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        // The rules are reloaded only if the activity is still active when the
                        // copy ends.
                        if (AndyUtil.isActivityOn(EditSpeechActivity.this)) {
                            progressDlg.dismiss();
                            fillPatternList();
                            showList();
                        }
                    }
                }.execute(0);
            }
        });
        adb.setNegativeButton(android.R.string.cancel, null);
        if (AndyUtil.isActivityOn(this))
            adb.create().show();
    }
    
    /**
     * Counterpart of showList. In portrait the editor panel replaces the list; in landscape the
     * list is disabled and dimmed and the editor's children are enabled. The menu is then
     * refreshed to hide search.
     */
    private void showItemEditor() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.edit_list).setVisibility(View.GONE);
            findViewById(R.id.edit_repl_item).setVisibility(View.VISIBLE);
        } else {
            _lv.setEnabled(false);
            try {
                _lv.setAlpha(0.5f);
            } catch (NoSuchMethodError e) {
            }
            enableChildren(findViewById(R.id.edit_item), true);
        }
        mEditingItem = true;
        this.invalidateOptionsMenu();
    }

    /**
     * Recurses through a view tree. A leaf view fails the ViewGroup cast after its own setEnabled,
     * and the caught exception ends the recursion there. Disabled views also drop focus.
     */
    static void enableChildren(View v, boolean enable) {
        try {
            v.setEnabled(enable);
            if (!enable)
                v.clearFocus();
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); ++i) {
                enableChildren(vg.getChildAt(i), enable);
            }
        } catch (Exception e) {}
    }

    /**
     * Only the regex kind is checked. The message is the exception text after the first ": ", e.g.
     * "…PatternSyntaxException: Unclosed group near index 3" gives "Unclosed group near index 3"
     * and the lines below it. The monospace font keeps the error pointer under the right
     * character.
     */
    private boolean checkRegEx() {
        int kind = _spinner.getSelectedItemPosition();
        if (kind == 2) {
            String err = "";
            try {
                Pattern.compile(_pattEdit.getText().toString());
            } catch (PatternSyntaxException e) {
                String exc = e.toString();
                err = exc.substring(exc.indexOf(':') + 2);
            }

            if (err.length() > 0) {
                err = getString(R.string.hts_regex_err) + "\n\n" + err;
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setMessage(err);
                b.setNeutralButton("OK", null);
                AlertDialog a = b.create();
                if (AndyUtil.isActivityOn(this))
                    a.show();
                ((TextView) a.findViewById(android.R.id.message)).
                    setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
                return false;
            }
        }
        return true;
    }
    
    // returns 'true' if save was performed, 'false' if view mode was active at the time of call
    private boolean saveEdit() {
        // Saving happens only while the editor panel is visible and the pattern field is enabled.
        boolean mayEdit = findViewById(R.id.edit_repl_item).getVisibility() == View.VISIBLE && findViewById(R.id.editPattern).isEnabled();
        if (mayEdit) {
            onSave(null);
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while editing saves the rule and stays on screen instead of leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (saveEdit())
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // <Cancel> button click
    public void onCancel(View v) {
        // Returns to the list and reselects the rule so the fields show its saved values again. A
        // cancelled new rule selects the last rule instead, and an empty list clears the fields.
        showList();
        try {
            if (_editedItemPos < 0)
                _editedItemPos = _repl.size()-1;
            if (_editedItemPos > -1) {
                ListAdapter ala = _lv.getAdapter();
                _lv.performItemClick(null, _editedItemPos, ala.getItemId(_editedItemPos));
            } else {
                _spinner.setSelection(1);
                _pattEdit.setText("");
                _replEdit.setText("");
            }
        } catch (Exception e) {
        }
    }

    /**
     * An invalid regex or an empty pattern aborts without saving. A new rule is appended, and
     * _editedItemPos becomes its index before it is added. A checked whole-word literal is stored
     * as regex. Example: kind 1 "dr" becomes kind 2 "(?i)\b\Qdr\E\b". Reselecting afterwards shows
     * it split back into a literal.
     */
    public void onSave(View v) {
        if (!checkRegEx())
            return;

        StringReplace sr;
        String p = _pattEdit.getText().toString();
        if (p.length() == 0) return;

        String s = _replEdit.getText().toString();
        if (_editedItemPos < 0) {
            _editedItemPos = _repl.size();
            sr = new StringReplace(_spinner.getSelectedItemPosition(), p, s);
            _repl.add(sr);
        }
        else
            sr = _repl.get(_editedItemPos);
        sr.kind = _spinner.getSelectedItemPosition();

        if (sr.kind < 2 && _matchWordsCB.isChecked()) {
            p = wholeWordPattern(sr.kind, p);
            sr.kind = 2;
        }
        sr.pat = p;
        sr.str = s;
        saveReplacements();
        _adapter.notifyDataSetChanged();
        showList();
        try {
            ListAdapter ala = _lv.getAdapter();
            _lv.performItemClick(null, _editedItemPos, ala.getItemId(_editedItemPos));
        } catch (Exception e) {
        }
    }

    // The regex kind 2 form of a literal of kind 0 (case-sensitive) or 1 (case-insensitive)
    private static String wholeWordPattern(int kind, String p) {
        // \Q…\E makes the text literal, \b adds word boundaries and (?i) adds case-insensitivity.
        // Example: kind 0 "Dr." gives "\b\QDr.\E\b".
        return (kind == 1 ? "(?i)\\b\\Q" : "\\b\\Q") + p + "\\E\\b";
    }
    
    
    // Up navigation goes to the calling settings screen or to the voice selector.
    
    @Override
    public Intent getSupportParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    @Override
    public Intent getParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    /**
     * If the caller passed a "parentActClass" extra, the settings class named here is loaded by
     * name; when it is missing or not found, the voice selector is used. CLEAR_TOP with SINGLE_TOP
     * returns to an existing instance instead of stacking a new one.
     */
    private Intent getParentActivityIntentImpl() {
        Intent i = null;

        // If the caller set the "parentActClass" extra, go back to the global Settings activity
        if (getIntent().getStringExtra("parentActClass") != null) {
            try {
                i = new Intent(this, Class.forName("com.weldabex.avar.SettingsActivity"));
            } catch (ClassNotFoundException e) {}
        }
        if (i == null)  // otherwise fall back to the voice selector
            i = new Intent(this, VoiceSelectorActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    /**
     * Returns true only when storage write permission is already granted. Otherwise it shows a
     * non-cancelable explanation whose button asks for the permission, and returns false. The
     * granted case is continued from onRequestPermissionsResult.
     */
    boolean checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(R.string.hts_storage_perm_prompt);
        b.setNeutralButton(R.string.hts_next, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
                ActivityCompat.requestPermissions(EditSpeechActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS);
                dialogInterface.dismiss();
            }
        });
        Dialog dialog = b.create();
        dialog.setCancelable(false);
        if (AndyUtil.isActivityOn(this))
            dialog.show();
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty result counts as a refusal. When granted, the remembered export or
                // import menu action is repeated and now passes the permission check.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder d = new AlertDialog.Builder(this);
                    d.setMessage(R.string.hts_no_perm);
                    d.setNeutralButton(android.R.string.ok, null);
                    Dialog dlg = d.create();
                    if (AndyUtil.isActivityOn(this))
                        dlg.show();
                } else {
                    if (mLastMenuItem != null)
                        onOptionsItemSelected(mLastMenuItem);
                }
                break;
            default:
                break;
        }
    }

}
