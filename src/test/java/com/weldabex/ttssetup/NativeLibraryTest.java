/*
 * Exercises state hashing, language and encoding detection, e-book type checks and speech
 * recording through the Java classes. The record helper builds one recording from a mix of texts
 * and silences with engine ALPHA. dataBytes reads the WAV header to get the payload size, so the
 * recording test can compare the lengths of single and joined recordings.
 */
package com.weldabex.ttssetup;

import android.app.Application;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.weldabex.stubs.StandInTts;
import com.weldabex.ttssetup.artstates.ArticleStates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The native library's work, through the Java classes that call it. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void articleStateHashIsStableAndFollowsTheFileContent() throws Exception {
        ArticleStates as = ArticleStates.getInstance();
        File doc = new File(ArticleStates.getDefaultPath() + "story.txt");
        Files.write(doc.toPath(), "Once upon a time".getBytes(StandardCharsets.UTF_8));
        doc.setLastModified(1_000_000_000L);
        // The second argument becomes currSent (3 here); the hash must be 16 uppercase hex digits
        // and stay the same on a second lookup.
        as.put(doc.getAbsolutePath(), 3, 0, 0, "en", 10, "UTF-8", 0, -1, "", "");
        String h = as.get(doc.getAbsolutePath()).hash;
        assertTrue(h.matches("[0-9A-F]{16}"));
        assertEquals(h, as.get(doc.getAbsolutePath()).hash);

        // Both the content and the modification time change, so this does not show which of the
        // two makes the hash differ.
        Files.write(doc.toPath(), "Twice upon a time".getBytes(StandardCharsets.UTF_8));
        doc.setLastModified(2_000_000_000L);
        ArticleStates.StateItem si = as.get(doc.getAbsolutePath());
        assertNotEquals(h, si.hash);
        assertEquals(0, si.currSent); // changed content: the reading state starts over
    }

    @Test
    public void languagesAreDetected() {
        assertEquals("en", CldWrapper.detectLang("The quick brown fox jumps over the lazy dog while the farmer watches from the barn."));
        assertEquals("de", CldWrapper.detectLang("Der schnelle braune Fuchs springt über den faulen Hund, während der Bauer aus der Scheune zuschaut."));
        // The simple form takes raw UTF-8 bytes and returns a comma-separated string whose first
        // field is the language code.
        assertTrue(CldWrapper.detectLangSimple("Le renard brun rapide saute par-dessus le chien paresseux.".getBytes(StandardCharsets.UTF_8)).startsWith("fr,"));
    }

    @Test
    public void encodingsAreDetected() throws Exception {
        String fb2 = "<?xml version=\"1.0\"?>\n<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><body>Ёжик</body></FictionBook>";
        File f = new File(app.getFilesDir(), "book.xml");
        // The FB2 text is stored as UTF-16LE with a byte-order mark, so the FictionBook root must
        // be found in that encoding; the next file is XML with another root and gives null.
        Files.write(f.toPath(), ("\uFEFF" + fb2).getBytes(StandardCharsets.UTF_16LE));
        assertEquals(".fb2", AvarSupport.getKnownEBookFileExt(f.getAbsolutePath()));
        Files.write(f.toPath(), "<?xml version=\"1.0\"?><rss></rss>".getBytes(StandardCharsets.UTF_8));
        assertNull(AvarSupport.getKnownEBookFileExt(f.getAbsolutePath()));
        String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\"></head></html>";
        assertEquals("windows-1251", CldWrapper.getHtmlEncoding(html.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * Reads a 44-byte WAV header, checks the RIFF and data tags at offsets 0 and 36, and returns
     * the little-endian 32-bit size at offsets 40 to 43, which must equal the file length minus
     * the header.
     */
    private static long dataBytes(File wav) throws Exception {
        try (RandomAccessFile r = new RandomAccessFile(wav, "r")) {
            byte[] h = new byte[44];
            r.readFully(h);
            assertEquals("RIFF", new String(h, 0, 4, StandardCharsets.US_ASCII));
            assertEquals("data", new String(h, 36, 4, StandardCharsets.US_ASCII));
            // The top byte is widened to long before its shift, so a value of 0x80 or more cannot
            // turn the result negative; bytes 44 AC 00 00 give 0xAC44, that is 44100.
            long n = (h[40] & 0xff) | (h[41] & 0xff) << 8 | (h[42] & 0xff) << 16 | (long) (h[43] & 0xff) << 24;
            assertEquals(r.length() - 44, n);
            return n;
        }
    }

    /** Records the pieces (a text to speak, or a number for that many ms of silence) into one file. */
    private File record(String name, Object... pieces) throws Exception {
        // Idling lets the engine's asynchronous setup finish before recording starts.
        TextToSpeech tts = TtsWrapper.createTts(app, null, StandInTts.ALPHA);
        shadowOf(Looper.getMainLooper()).idle();
        File out = new File(app.getFilesDir(), name);
        assertTrue(TtsWrapper.initSoundRecord(app.getCacheDir() + "/rec", out.getAbsolutePath(), 1.0f));
        int id = 0;
        for (Object p : pieces) {
            HashMap<String, String> params = new HashMap<>();
            // Each piece gets its own utterance id, u0, u1 and so on, in queue order.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "u" + id++);
            if (p instanceof String)
                assertEquals(TextToSpeech.SUCCESS, TtsWrapper.speak(tts, (String) p, TextToSpeech.QUEUE_ADD, params));
            else
                TtsWrapper.playSilence(tts, (Integer) p, TextToSpeech.QUEUE_ADD, params);
        }
        TtsWrapper.finishSoundRecording();
        assertFalse(TtsWrapper.isRecording());
        assertFalse(new File(app.getCacheDir() + "/rec").exists());
        assertEquals(out.getAbsolutePath(), TtsWrapper.getLastSoundFilePath());
        return out;
    }

    @Test
    public void recordingJoinsUtterancesAndSilenceIntoOneWav() throws Exception {
        long first = dataBytes(record("a.wav", "Hello there."));
        long second = dataBytes(record("b.wav", "Good bye."));
        long all = dataBytes(record("all.wav", "Hello there.", 500, "Good bye."));
        // At 22050 samples a second and 2 bytes a sample, 0.5 s is 11025 samples, or 22050 bytes,
        // so the joined file is exactly the two single recordings plus the silence.
        assertEquals(first + second + 22050, all); // 500 ms of 22050 Hz 16-bit mono
        // A target in a folder that does not exist makes initSoundRecord return false.
        assertFalse(TtsWrapper.initSoundRecord(app.getCacheDir() + "/rec2", "/no/such/folder/x.wav", 1.0f));
    }
}
