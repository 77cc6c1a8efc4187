/*
 * Wraps a native text-processing library behind static Java methods and adds a few Java-side
 * helpers. One of the two init methods must succeed first: it loads the shared libraries once per
 * process and hands the Android Context to native code, after which the native declarations can be
 * called. The Java helpers post-process native results, choosing a detected language or cutting
 * large buffers down before encoding detection. They also compute an uppercase MD5 hex digest of a
 * file in plain Java.
 */
package com.weldabex.ttssetup;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

public class CldWrapper {
    /**
     * Shared by both init methods, so once either one has loaded its libraries, later calls to
     * either skip loading and only re-cache the Context.
     */
    private static boolean _nativeLibsLoaded = false;
    private static String _pathToLibsLoaded = null;

    private static final String[] libNamesAll = {"c++_shared", "EbookConv", "Weldabex_avar"};
    private static final String[] libNamesSmall = {"Weldabex_avar"};

    /**
     * Calling any of these native methods before a successful init throws UnsatisfiedLinkError,
     * because the JVM resolves them by JNI name only after a library providing them is loaded.
     */
    public static native String getFileXxHash(String fileName);
    public static native String[] detectLangNative(String aStr);
    public static native String[] detectLangFromByteArrayNative(byte[] data);
    public static native String getHtmlText(byte[] aData);
    public static native String getHtmlFileEncodingNative(String path);
    public static native String fdToFileNameNative(String fd);
    public static native int createSymLinkNative(String oldPath, String linkPath);
    public static native String[] getReplacementNative(int type);
    public static native String applyReplacementNative(String str, int mode, String srch, String repl);
    public static native byte[] wrapSentencesNative(byte[] buf, String alt, String exc, int maxChars);
    public static native boolean initSoundRecordingNative(String fileName, String strFmt, float gain);
    public static native void finishSoundRecordingNative();
    public static native int getRecordedLengthSecNative();
    public static native boolean addWavRecordingNative(String aFile, int silenceSec);
    public static native void initExtractorNative(String epubPath, String destDir, int maxLen, String nameRegex, int flat);
    public static native int combineWavFilesNative(String outDir, String fileName);
    private static native void cacheContextNative(Context aCtx);
    public static native String stripTagsTrimNative(String aText);
    public static native int stripTagsTrimLenNative(String aText);
    public static native int replaceForSpeechLenNative(String aText);
    public static native String replaceForSpeechNative(String aText, int slen);
    public static native String[] splitSentencesNative(String text, String txtLang, String repl, int mode);
    public static native int[] buildSentencesNative(String[] stringArray);
    public static native int[] findSegmentPositionsNative(String str, String repl, int findLang);
    public static native String simpleHtmlEncodeNative(String str);

    /**
     * Returns false if any library fails to load or the Context cannot be handed to native code,
     * and true otherwise.
     */
    public static boolean initNativeLib(Context aCtx) {
        if (!_nativeLibsLoaded) {
            try {
                // The C++ runtime is loaded before the two libraries that are built against it.
                System.loadLibrary("c++_shared");
                System.loadLibrary("EbookConv");
                System.loadLibrary("Weldabex_avar");
                // Set only after all three loads succeed, so a partial failure leaves it false and
                // the next call tries again; reloading an already loaded library is a no-op.
                _nativeLibsLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                return false;
            }
        }
        try {
            // Runs on every call, even when the libraries were already loaded, so the most recent
            // Context is the one native code holds.
            cacheContextNative(aCtx);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    /**
     * Loads a single reduced library instead of the three-library set; whichever init succeeds
     * first decides which set is in use for the process.
     */
    public static boolean initNativeLibSmall(Context aCtx) {
        if (!_nativeLibsLoaded) {
            try {
                System.loadLibrary("Weldabex_avarSmall");
                _nativeLibsLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                return false;
            }
        }
        try {
            cacheContextNative(aCtx);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    /**
     * Returns the recorded path, or the application's native library directory when none is
     * recorded.
     */
    public static String getPathOfLibLoaded(Context aCtx) {
        return _pathToLibsLoaded == null ? aCtx.getApplicationInfo().nativeLibraryDir : _pathToLibsLoaded;
    }

    public static String detectLang(String aStr) {
        String[] das = detectLangNative(aStr);
        String[] ls = new String[3];
        int[] candPrcnt = new int[3];

        // Expects at least three entries, each with a language and an integer score before the
        // first two commas, e.g. "de,60,..." yields language "de" and score 60.
        for (int i = 0; i < 3; ++i) {
            String ds = das[i];
            int ix = ds.indexOf(',');
            ls[i] = ds.substring(0, ix);
            ds = ds.substring(ix + 1);
            ix = ds.indexOf(',');
            candPrcnt[i] = Integer.parseInt(ds.substring(0, ix));
        }
        // Prefer the second candidate language if it scored above 33, the first one
        // has no preferred voice, and the second matches the default locale's language.
        if (candPrcnt[1] > 33) {
            String lsd = ls[0];
            Locale loc = new Locale(lsd);
            String iso3 = LangSupport.getIso3Lang(loc);
            String vi = LangSupport.getPrefferedVoice(iso3);
            if (vi == null) { // no preferred voice for the first candidate...
                if (LangSupport.getIso3Lang(Locale.getDefault()).equals(LangSupport.getIso3Lang(new Locale(ls[1])))) {
                    lsd = ls[1];
                }
            }
            return lsd;
        }
        // When the second candidate scores 33 or less, the top candidate is used without any voice
        // check.
        return ls[0];
    }

    /**
     * Returns the first native entry as it is, without splitting off the score fields that
     * detectLang parses.
     */
    public static String detectLangSimple(String aStr) {
        String[] candidates = detectLangNative(aStr);
        return candidates[0];
    }

    public static String detectLangSimple(byte[] aData) {
        String[] candidates = detectLangFromByteArrayNative(aData);
        return candidates[0];
    }

    public static String getHtmlEncoding(byte[] bytes) {
        String hdr;
        // Only the first 512 KiB (524288 bytes) are examined; a buffer of exactly that size goes
        // through the copy branch but yields the same bytes.
        if (bytes.length < 512 * 1024) {
            hdr = getHtmlEncodingNative(bytes);
        } else {
            bytes = Arrays.copyOfRange(bytes, 0, 512 * 1024);
            hdr = getHtmlEncodingNative(bytes);
        }
        return hdr;
    }
    private static native String getHtmlEncodingNative(byte[] bytes);

    /**
     * Same idea as getHtmlEncoding with a 100 KiB (102400 byte) limit; defaultEnc and codePage are
     * passed through unchanged.
     */
    public static String getTextEncoding(byte[] bytes, Integer defaultEnc, int codePage) {
        if (bytes.length < 100 * 1024)
            return getTextEncodingNative(bytes, defaultEnc, codePage);
        bytes = Arrays.copyOfRange(bytes, 0, 100 * 1024);
        return getTextEncodingNative(bytes, defaultEnc, codePage);
    }
    private static native String getTextEncodingNative(byte[] bytes, Integer defaultEnc, int codePage);

    /**
     * Turn file content into a hex MD5 string, returning a 32 char. String.
     * @param aPath complete path to file in file system
     * @return Hex MD5 string, longer than 0 chars, or the empty string on error.
     */
    public static String getFileMd5Hex(String aPath) {
        if (aPath == null)
            return "";

        File file = new File(aPath);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("calculateMD5", "Exception while getting Digest", e);
            return "";
        }

        InputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.e("calculateMD5", "Exception while getting FileInputStream", e);
            return "";
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            // Hashes the file in 8 KiB chunks, so memory use does not depend on file size.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // BigInteger drops leading zero bytes, so a digest starting with 0x0A gives only 31
            // hex digits; the format pads it back to 32 with a leading '0'.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // Fill to 32 chars
            output = String.format("%32s", output).replace(' ', '0');
            // Uppercase hex, e.g. "0A1B..." rather than "0a1b...".
            return output.toUpperCase();
        } catch (IOException e) {
            return "";
        } finally {
            // Runs for both success and IOException once the stream is open, so the file handle is
            // released in either case.
            try {
                is.close();
            } catch (IOException e) {
                Log.e("calculateMD5", "Exception on closing MD5 input stream", e);
            }
        }
    }
}
