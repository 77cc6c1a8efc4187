/*
 * Holds file-format helpers and shared integer codes. getFileExt extracts a lowercased extension
 * and treats double extensions such as .fb2.zip as one. getKnownEBookFileExt maps that extension
 * to a known e-book type. For a plain .xml file it reads the first 1 KB and checks it with
 * isBufFb2. The static block builds two case-insensitive regexes from the supported-format arrays;
 * it runs after those arrays are initialized because static initializers run in textual order.
 */
package com.weldabex.ttssetup;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class AvarSupport {

    /**
     * String keys; any stored values depend on these exact texts.
     */
    public static final String FP_SHARED_PREFS = "avarDocPicker";
    public static final String FP_SORT_ORDER = "sort_order";
    public static final String FP_SORT_ASC = "sort_asc";
    public static final String FP_SORT_NOPATH = "sort_nopath";
    public static final String FP_WANT_HINT = "want_hint";
    public static final String FP_CURR_PAGE = "curr_page";
    public static final String FP_KNOWN_FLDS = "known_flds";

    /**
     * Each entry becomes one alternative of FORMATS_REGEX; entries are extensions without the dot.
     */
    public static final String[] SUPPORTED_FORMATS = new String[] {
        "avar","html","htm","txt","pdf","azw4","xml",
        "rtf",
        "doc","docx","odt",
        "epub","fb2","zip","mobi","prc","azw3","azw","kf8"
    };
    /**
     * Narrower list compiled into RL_FORMATS_REGEX; it leaves out the archive and e-book container
     * formats above.
     */
    public static final String[] READ_LIST_FORMATS = new String[] {
        "avar","html","htm","txt","pdf","azw4","xml","rtf","doc","docx","odt",
    };


    public static final Pattern FORMATS_REGEX, RL_FORMATS_REGEX;

    public static boolean isBufFb2(byte[] b) {
        Integer sp = new Integer(0);
        // The encoding is detected from the buffer; when it is null or unsupported, the platform
        // default charset is used instead.
        String enc = CldWrapper.getTextEncoding(b, sp, 1);
        String s = null;
        if(enc != null)
            try { s = new String(b, enc);
            } catch(UnsupportedEncodingException e) {}
        if(s == null)
            s = new String(b);
        // Matches the FictionBook root element followed by an http namespace, so a file with no
        // namespace or another root is rejected.
        return s != null && s.contains("<FictionBook xmlns=\"http://");
    }

    /**
     * Checks for the 8-byte BOOKMOBI type and creator field at offset 60 of a Palm database
     * header; buffers shorter than 80 bytes are rejected before any index is read.
     */
    public static boolean isBufMOBI(byte[] b) {
        if(b.length < 80)
            return false;
        byte[] sig = "BOOKMOBI".getBytes();
        for(int i = 0; i < sig.length; i++)
            if(sig[i] != b[i+60])
                return false;
        return true;
    }

    /**
     * Returns the lowercase extension including its dot, or "" for null or a dotless name.
     */
    public static String getFileExt(String sFileName) {
        if(sFileName == null)
            return "";
        int p =  sFileName.lastIndexOf('.');
        String ext = "";
        if(p > -1) {
            ext = sFileName.substring(p).toLowerCase();
            if(".zip".equals(ext) || ".xml".equals(ext)) {
                // check for extension for fb2.zip...
                String fb = sFileName.substring(0, p);
                p = fb.lastIndexOf('.');
                // The second dot must lie after the last '/', so a dot in a folder name is
                // ignored: "dir.x/book.zip" stays ".zip", while "book.fb2.zip" gives ".fb2.zip".
                if(p > fb.lastIndexOf('/')) {
                    String fbExt = sFileName.substring(p).toLowerCase();
                    // .fb2.zip, .fb2.xml
                    if(fbExt.startsWith(".fb2."))
                        return fbExt;
                }
            }
        }
        return ext;
    }

    /**
     * Returns one of the listed extensions, ".fb2" for FictionBook content in an .xml file, or
     * null; a null name yields null without touching the disk.
     */
    public static String getKnownEBookFileExt(String sFilename) {
        String s = getFileExt(sFilename);
        if (".epub".equals(s) || ".fb2".equals(s) || ".fb2.zip".equals(s)
                || ".fb2.xml".equals(s) || ".mobi".equals(s) || ".prc".equals(s)
                || ".azw3".equals(s) || ".azw".equals(s) || ".kf8".equals(s))
            return s;
        else if (".zip".equals(s)) // zip with unknown content
            return s;
        else if (s.endsWith(".xml")) { // look inside, it may be fb2
            DataInputStream dis = null;
            try {
                File f = new File(sFilename);
                byte[] b = new byte[1024];
                dis = new DataInputStream(new FileInputStream(f));
                // A single read of up to 1024 bytes is enough to see the FictionBook root element
                // near the start.
                dis.read(b);
                if(isBufFb2(b))
                    return ".fb2";
                else
                    return null;
            } catch (Exception e) {
                // On a read failure the method falls through and returns null.
                Lt.e("Exception in getKnownEBookFileExt(): " + e);
                e.printStackTrace();
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (Exception e) {}
                }
            }
        }
        return null;
    }

    public static boolean isKnownEBookFilename(String sFilename) {
        return null != getKnownEBookFileExt(sFilename);
    }


    /**
     * Event codes in the 100s, query codes in the 200s, control codes in the 300s;
     * AVAR_SET_SYNC_ENABLED uses 307, which lies in the control range.
     */
    public static final int AVAR_NEW_SENTENCE = 101;
    public static final int AVAR_ARTICLE_FINISHED  = 102;
    public static final int AVAR_NEW_ARTICLE = 103;
    public static final int AVAR_PLAYBACK_STARTED = 104;
    public static final int AVAR_PLAYBACK_STOPPED = 105;
    public static final int AVAR_CLOSE_PLUGIN = 106;

    public static final int AVAR_GET_AVAR_VER = 200;
    public static final int AVAR_GET_CURR_LIST = 201;
    public static final int AVAR_GET_READ_LISTS = 202;
    public static final int AVAR_GET_ART_LENGTH = 203; // asks for the current article length
    public static final int AVAR_GET_ART_POS = 204;   // asks for the current article read position
    public static final int AVAR_GET_PATHS = 205;
    public static final int AVAR_SET_SYNC_ENABLED = 307;

    public static final int AVAR_PLAY = 300;
    public static final int AVAR_PAUSE = 301;
    public static final int AVAR_SET_LIST_LOAD_ARTICLE = 302;
    public static final int AVAR_NEXT_SNT = 303;
    public static final int AVAR_PREV_SNT = 304;
    public static final int AVAR_NEXT_ART = 305;
    public static final int AVAR_PREV_ART = 306;

    public static final int JS_EXT_PROGRESS = 400;
    public static final int JS_EXT_DONE = 401;

    /**
     * Sync-related codes in the 2000s; values must stay unique across all groups if they share one
     * handler.
     */
    public static final int MSG_GSYNC_START = 2001;
    public static final int MSG_GSYNC_CLEAN = 2002;
    public static final int MSG_GSYNC_CANCEL = 2003;

    public static final int MSG_FOLDER_SYNC_SETUP = 2200;
    public static final int MSG_FOLDER_SYNC_START = 2201;
    public static final int MSG_FOLDER_SYNC_CANCEL = 2203;
    public static final int MSG_FOLDER_SYNC_FINISHED = 2204;

    public static final int SYNC_FINISHED = 2101;
    public static final int SYNC_PROGRESS = 2102;
    public static final int SYNC_SEC_PROGR = 2103;
    public static final int SYNC_CLEAN_FINISHED = 2104;
    public static final int SYNC_CANCELED = 2105;

    public enum SortOrder {SO_TITLE, SO_DATE, SO_SIZE, SO_PATH};

    static {
        // Builds alternatives like "(.*\.avar$)|(.*\.html$)", so a name matches when it ends with
        // any listed extension, in any letter case.
        StringBuilder sbR = new StringBuilder();
        for(String s: SUPPORTED_FORMATS) {
            if(sbR.length() > 0)
                sbR.append('|');
            sbR.append("(.*\\."+s+"$)");
        }
        FORMATS_REGEX = Pattern.compile(sbR.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

        StringBuilder sbRL = new StringBuilder();
        for(String s: READ_LIST_FORMATS) {
            if(sbRL.length() > 0)
                sbRL.append('|');
            sbRL.append("(.*\\."+s+"$)");
        }
        RL_FORMATS_REGEX = Pattern.compile(sbRL.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }


}
