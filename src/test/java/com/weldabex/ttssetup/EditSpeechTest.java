/*
 * Robolectric tests of EditSpeechActivity, the editor of text-replacement rules stored one per
 * line in replace-<lang>.txt files in the config folder. setUp writes a three-rule English file;
 * each test opens the editor for an English voice of StandInTts.ALPHA. The tests check loading,
 * the preview, saving, reordering, search, export and import through the folder chooser, speaking
 * and changing language. After each change the rule file is read back from disk to check what was
 * written.
 */
package com.weldabex.ttssetup;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.support.v7.widget.SearchView;

import com.weldabex.avar.StartTest;
import com.weldabex.stubs.StandInTts;
import com.weldabex.ttssetup.artstates.ArticleStates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditSpeechTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File cfg, rules;

    @Before
    public void setUp() throws Exception {
        StandInTts.install(app);
        // AsyncTasks run at once on the calling thread, so background work started by a click has
        // finished when the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cfg = new File(ArticleStates.getConfigPath());
        rules = new File(cfg, "replace-eng.txt");
        // Three rule lines: one starting with "^" for "Dr.", a plain one for "st", and one
        // starting with "*" whose $1 reuses the digits caught by (\d+).
        write(rules, "^\"Dr.\" \"Doctor\"", "\"st\" \"street\"", "*\"(\\d+)km\" \"$1 kilometers\"");
    }

    private static void write(File f, String... lines) throws Exception {
        Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    private List<String> lines(File f) throws Exception {
        return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
    }

    private static void idle() {
        // Advances the main looper by 200 ms of scheduler time so that posted and delayed UI work
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private EditSpeechActivity open() {
        Intent i = new Intent(app, EditSpeechActivity.class)
                .putExtra(VoiceSelectorActivity.SELECTED_ENGINE, StandInTts.ALPHA)
                .putExtra(VoiceSelectorActivity.SELECTED_VOICE_LOC, "en_US")
                .putExtra(VoiceSelectorActivity.SELECTED_VOICE_NAME, "en-us-alpha")
                .putExtra(VoiceSelectorActivity.CONFIG_DIR, cfg.getAbsolutePath());
        // CONFIG_DIR is the folder setUp wrote into, so the en_US voice loads replace-eng.txt.
        EditSpeechActivity a = Robolectric.buildActivity(EditSpeechActivity.class, i).setup().get();
        idle();
        return a;
    }

    private static void select(EditSpeechActivity a, int pos) {
        ((ListView) a.findViewById(android.R.id.list)).performItemClick(null, pos, pos);
    }

    private static String text(EditSpeechActivity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static String preview(EditSpeechActivity a, String testText) {
        ((EditText) a.findViewById(R.id.editText)).setText(testText);
        a.findViewById(R.id.test_view).performClick();
        String s = text(a, R.id.editTextRepl);
        // Clicked a second time so each call leaves the test view as it found it and the next
        // preview starts from the same state.
        a.findViewById(R.id.test_view).performClick();
        return s;
    }

    @Test
    public void rulesLoadInOrderAndThePreviewAppliesTheSelectedOne() {
        EditSpeechActivity a = open();
        assertEquals("Pronunciation: English", a.getTitle().toString());
        ListView lv = a.findViewById(android.R.id.list);
        assertEquals(3, lv.getAdapter().getCount());
        // List items are StringReplace objects whose pat holds the pattern without its quotes.
        assertEquals("st", ((EditSpeechActivity.StringReplace) lv.getAdapter().getItem(1)).pat);
        assertEquals("Dr.", text(a, R.id.editPattern));
        // Only the selected rule is applied: with "Dr." selected, "5km" stays. After rule 2 is
        // selected, "Dr." stays and "5km" becomes "5 kilometers".
        assertEquals("Doctor Smith walks 5km", preview(a, "Dr. Smith walks 5km"));
        select(a, 2);
        // The "*" regex line shows as spinner kind 2.
        assertEquals(2, ((Spinner) a.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals("Dr. Smith walks 5 kilometers", preview(a, "Dr. Smith walks 5km"));
        select(a, 1);
        // The plain rule matches without regard to case, so both "St" and "st" become "street".
        assertEquals("Main street, Main street", preview(a, "Main St, Main st"));
    }

    @Test
    public void wholeWordRuleIsSavedAsRegexAndReloadsAsAWord() throws Exception {
        EditSpeechActivity a = open();
        a.findViewById(R.id.add_button).performClick();
        // With an empty pattern the file keeps its three lines.
        a.onSave(null); // an empty pattern is not saved
        assertEquals(3, lines(rules).size());
        ((CheckBox) a.findViewById(R.id.match_words)).setChecked(true);
        ((EditText) a.findViewById(R.id.editPattern)).setText("cat");
        ((EditText) a.findViewById(R.id.editReplace)).setText("dog");
        a.onSave(null);
        // The whole-word rule is stored as a regex line: (?i) ignores case, \Q and \E quote the
        // literal word, and \b marks the word boundaries. It is appended as the fourth line.
        assertEquals("*\"(?i)\\b\\Qcat\\E\\b\" \"dog\"", lines(rules).get(3));

        EditSpeechActivity b = open();
        select(b, 3);
        // On reload the editor recognises this regex shape and shows kind 1, with the word box
        // checked and the bare word as the pattern.
        assertEquals(1, ((Spinner) b.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertTrue(((CheckBox) b.findViewById(R.id.match_words)).isChecked());
        assertEquals("cat", text(b, R.id.editPattern));
        // "Cat" is replaced even with a capital letter, but "catalog" is not, because \b needs a
        // boundary after "cat".
        assertEquals("dog and catalog", preview(b, "Cat and catalog")); // the preview matches whole words too
    }

    @Test
    public void invalidRegexIsRefused() throws Exception {
        EditSpeechActivity a = open();
        a.findViewById(R.id.add_button).performClick();
        ((Spinner) a.findViewById(R.id.spinner)).setSelection(2);
        ((EditText) a.findViewById(R.id.editPattern)).setText("(abc");
        a.onSave(null);
        assertEquals(3, lines(rules).size());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(a.getString(R.string.hts_regex_err)));
    }

    @Test
    public void movingRulesRewritesTheFileInTheNewOrder() throws Exception {
        EditSpeechActivity a = open();
        select(a, 1);
        a.findViewById(R.id.list_up).performClick();
        assertEquals("\"st\" \"street\"", lines(rules).get(0));
        // a long press moves to the end, after asking (with the "don't ask" option)
        a.findViewById(R.id.list_down).performLongClick();
        // The positive button confirms the move. After idling, "st" is the last line, index 2, and
        // stays selected.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("\"st\" \"street\"", lines(rules).get(2));
        assertEquals("st", text(a, R.id.editPattern));
    }

    @Test
    public void searchSelectsHitsAndStepsBetweenThem() {
        EditSpeechActivity a = open();
        Menu menu = shadowOf(a).getOptionsMenu();
        MenuItem search = menu.findItem(R.id.eds_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("o", true); // "Doctor" and "$1 kilometers"
        assertEquals("Dr.", text(a, R.id.editPattern));
        // While a search is active, Down jumps to the next hit instead of moving the rule: from
        // rule 0 to rule 2, skipping "street", which has no "o".
        a.findViewById(R.id.list_down).performClick();
        assertEquals("(\\d+)km", text(a, R.id.editPattern));
        // There is no hit after the last one, so a not-found toast appears, and Up then goes back
        // to rule 0.
        a.findViewById(R.id.list_down).performClick();
        assertEquals(a.getString(R.string.hts_text_not_found), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.list_up).performClick();
        assertEquals("Dr.", text(a, R.id.editPattern));
    }

    @Test
    public void exportThenImportThroughTheFolderChooserRoundTripsTheRuleFiles() throws Exception {
        // A second language file shows that both rule files are exported and imported, not only
        // the open language.
        write(new File(cfg, "replace-deu.txt"), "\"Str.\" \"Straße\"");
        File out = new File(app.getFilesDir(), "export");
        out.mkdirs();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        EditSpeechActivity a = open();

        shadowOf(a).clickMenuItem(R.id.export_speech);
        // Export starts the chooser for a result; pickFolder answers it with the export folder, as
        // a user walking there would.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(chooser, EditSpeechActivity.RESULT_OK, StartTest.pickFolder(chooser, out));
        idle();
        assertEquals(lines(rules), lines(new File(out, "replace-eng.txt")));
        assertEquals("\"Str.\" \"Straße\"", lines(new File(out, "replace-deu.txt")).get(0));

        // Both originals are deleted, so any rule files present later must have come from the
        // import.
        new File(cfg, "replace-deu.txt").delete();
        rules.delete();
        shadowOf(a).clickMenuItem(R.id.import_speech);
        chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(chooser, EditSpeechActivity.RESULT_OK, StartTest.pickFolder(chooser, out));
        // Import first asks, naming the rule files found in the picked folder; the positive button
        // confirms.
        String confirm = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(confirm.contains("replace-eng.txt") && confirm.contains("replace-deu.txt"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, lines(rules).size());
        assertTrue(new File(cfg, "replace-deu.txt").exists());
        // The list is reloaded from the imported file and shows three rules again.
        assertEquals(3, ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount());
    }
    @Test
    public void speakButtonsSayTheReplacementAndTheProcessedTextWithTheVoice() {
        EditSpeechActivity a = open();
        ((EditText) a.findViewById(R.id.editText)).setText("<b>Dr.</b> Who");
        a.findViewById(R.id.speak_test_button).performClick();
        idle();
        ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The voice is the one named in the SELECTED_VOICE_NAME extra.
        assertEquals("en-us-alpha", tts.getCurrentVoice().getName());
        assertEquals("Doctor Who", tts.getLastSpokenText());
        a.findViewById(R.id.speak_repl_button).performClick();
        // This button speaks only the selected rule's replacement text.
        assertEquals("Doctor", tts.getLastSpokenText());
    }

    @Test
    public void languageButtonAndEditWordOpenTheRightRules() throws Exception {
        write(new File(cfg, "replace-deu.txt"), "\"Str.\" \"Straße\"");
        EditSpeechActivity a = open();
        a.findViewById(R.id.lang_button).performClick();
        Intent sel = shadowOf(a).getNextStartedActivityForResult().intent;
        // The language button opens the voice selector in replacement mode, starting at the
        // current three-letter language "eng".
        assertTrue(sel.getBooleanExtra(VoiceSelectorActivity.FOR_REPLACEMENTS, false));
        assertEquals("eng", sel.getStringExtra(VoiceSelectorActivity.INIT_LANG));
        shadowOf(a).receiveResult(sel, EditSpeechActivity.RESULT_OK, new Intent()
                .putExtra(VoiceSelectorActivity.SELECTED_ENGINE, StandInTts.BETA)
                .putExtra(VoiceSelectorActivity.SELECTED_VOICE_LOC, "de_DE")
                .putExtra(VoiceSelectorActivity.SELECTED_VOICE_NAME, "de-de-beta"));
        // Choosing a German voice changes the title and loads replace-deu.txt, whose first rule is
        // selected.
        assertEquals("Pronunciation: German", a.getTitle().toString());
        assertEquals("Str.", text(a, R.id.editPattern));

        // editWord opens the editor on the rule for that word; no engine extra is given, and the
        // surrounding spaces in " ST " don't stop the lookup.
        Intent i = new Intent(app, EditSpeechActivity.class).putExtra("editWord", " ST ")
                .putExtra(VoiceSelectorActivity.SELECTED_VOICE_LOC, "en_US")
                .putExtra(VoiceSelectorActivity.CONFIG_DIR, cfg.getAbsolutePath());
        EditSpeechActivity b = Robolectric.buildActivity(EditSpeechActivity.class, i).setup().get();
        assertEquals("st", text(b, R.id.editPattern)); // the case-insensitive rule matches the word
        assertEquals(android.view.View.VISIBLE, b.findViewById(R.id.edit_repl_item).getVisibility());
    }
}
