/*
 * Static file-system helpers: stream and file copying, recursive listing, moving a directory tree,
 * recursive and regex-based deletion, regex listing, writing and reading small text files, and
 * resolving a slash-separated relative path. Most helpers report failure by returning false, an
 * empty string or a partial list rather than throwing; only the stream copy passes IOException on.
 * moveContents relies on listFilesRecursive and copyFile, inStrmToFile on the stream copy.
 */
package com.weldabex.ttssetup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FileUtil {

    private FileUtil() {}

    /**
     * Copies until end of stream with a 1 KiB buffer and flushes, but closes neither stream; the
     * caller owns both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    /**
     * Opens, copies and closes both files itself; on IOException it closes whatever was opened and
     * returns false instead of throwing.
     */
    public static boolean copyFile(File aSrc, File aDest) {
        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            is = new FileInputStream(aSrc);
            os = new FileOutputStream(aDest);
            copyFile(is, os);
            is.close();
            os.close();
            return true;
        } catch (IOException e1) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {
                    // ignore
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e2) {
                    // ignore
                }
            }
            return false;
        }
    }

    /**
     * Takes ownership of aInStream: it is closed on both success and failure, so the caller must
     * not reuse it.
     */
    public static boolean inStrmToFile(InputStream aInStream, File aExtractedFile) {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(aExtractedFile);
            FileUtil.copyFile(aInStream, os);
            aInStream.close();
            os.close();
            return true;
        } catch (IOException e1) {
            if (aInStream != null) {
                try {
                    aInStream.close();
                } catch (IOException e2) {
                    // ignore
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e2) {
                    // ignore
                }
            }

            // On failure the partly written output file is removed, so a false return leaves no
            // truncated file behind.
            aExtractedFile.delete();
            return false;
        }
    }

    /**
     * Depth-first walk that returns only regular files, never directories; a non-directory root
     * yields an empty list.
     */
    public static ArrayList<File> listFilesRecursive(File root) {
        ArrayList<File> fileList = new ArrayList<>();
        try {
            if (!root.isDirectory())
                return fileList;
            // listFiles returns null for an unreadable directory; the resulting exception is
            // caught below, and the files gathered so far are returned.
            for (File file : root.listFiles()) {
                if (file.isDirectory()) {
                    fileList.addAll(listFilesRecursive(file));
                } else {
                    fileList.add(file);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return fileList;
    }

    /**
     * Requires a readable and writable source directory; the destination is created if missing.
     * Only files are moved, so empty subfolders are not recreated, and the first failure returns
     * false with earlier files already moved.
     */
    public static boolean moveContents(File sourceFile, File destFile) {
        if (!sourceFile.isDirectory() || !sourceFile.canRead() || !sourceFile.canWrite())
            return false;

        if (!destFile.exists())
            destFile.mkdirs();
        if (!destFile.isDirectory())
            return false;

        ArrayList<File> contentList = FileUtil.listFilesRecursive(sourceFile);
        String oldPath =  sourceFile.getAbsolutePath();
        String newPath = destFile.getAbsolutePath();
        for (File f: contentList) {
            // Keeps each file's path relative to the source root, e.g. source /a/src, dest /b and
            // file /a/src/x/y.txt give parent suffix /x, so the file goes to /b/x/y.txt.
            File destDir = new File(newPath + f.getParentFile().getAbsolutePath().substring(oldPath.length()));
            destDir.mkdirs();
            if (!destDir.exists())
                return false;
            String newF = destDir.getAbsolutePath() + "/" + f.getName();

            // Rename is tried first; if it fails, for example across file systems, the file is
            // copied and the source copy stays in place.
            boolean moved = f.renameTo(new File(newF));
            if (!moved) {
                moved = FileUtil.copyFile(f, new File(newF));
                if (!moved)
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns false for null, a missing path, or a plain file, which is left undeleted.
     */
    public static boolean deleteFolder(File fileOrDirectory) {
        if (fileOrDirectory != null) {
            if (fileOrDirectory.exists()) {
                if (fileOrDirectory.isDirectory()) {
                    File[] files = fileOrDirectory.listFiles();
                    if (files != null) {
                        for (File child : files) {
                            if (child.isDirectory()) {
                                deleteFolder(child);
                            } else {
                                child.delete();
                            }
                        }
                    }
                    // Child deletion results are not checked; a child that could not be removed
                    // leaves the folder non-empty, so this final delete then fails and false is
                    // returned.
                    return fileOrDirectory.delete();
                }
            }
        }
        return false;
    }

    /**
     * nameRegex is a regex matched against the whole name. Only direct children are affected. A
     * missing directory counts as success.
     */
    public static boolean deleteFiles(String path, final String nameRegex) {
        File d = new File(path);
        if (!d.exists())
            return true;
        // Becomes false if any single delete fails, but deletion continues with the remaining
        // matches; a matching non-empty subdirectory also counts as a failure.
        boolean _ret = true;
        File[] fileList = d.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.matches(nameRegex);
            }
        });
        if (fileList != null) {
            for (File f : fileList) {
                if (!f.delete()) {
                    _ret = false;
                    Lt.d("Can't remove " + f.getAbsolutePath());
                }
            }
        }
        return _ret;
    }

    /**
     * Returns absolute paths built with "/"; the regex must match the whole bare file name. With
     * aIncSubFolders, directories are descended into and never listed themselves; without it, a
     * directory whose name matches is listed like a file.
     */
    public static ArrayList<String> listFilesRegex(File aDir, Pattern aRegex, boolean aIncSubFolders) {
        ArrayList<String> fileList = new ArrayList<>();
        aDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                String fn = dir.getAbsolutePath() + "/" + filename;
                if (aIncSubFolders && new File(fn).isDirectory()) {
                    fileList.addAll(FileUtil.listFilesRegex(new File(fn), aRegex, aIncSubFolders));
                }
                else {
                    if (aRegex.matcher(filename).matches())
                        fileList.add(dir.getAbsolutePath() + "/" + filename);
                }
                // The filter is used only as a visitor that fills fileList; rejecting every entry
                // makes the array from listFiles irrelevant.
                return false;
            }
        });
        return fileList;
    }

    /**
     * Overwrites any existing content, since FileWriter is opened without append; errors are
     * logged and swallowed, so the caller cannot tell whether the write succeeded.
     */
    public static void stringToFile(String aMsg, String aFname) {
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            //Create object of FileWriter
            File file = new File(aFname);
            if (!file.exists()){
                file.createNewFile();
            }

            fileWriter = new FileWriter(file.getAbsoluteFile());
            //Create object of BufferedWriter class
            bufferedWriter = new BufferedWriter(fileWriter);
            //Write message in the file
            bufferedWriter.write(aMsg);
        } catch (IOException e1) {
            Lt.e("Error: " + e1);
            e1.printStackTrace();
        } finally {
            try {
                if (bufferedWriter != null)
                    bufferedWriter.close();
                if (fileWriter != null)
                    fileWriter.close();
            }
            catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Returns the first line without its terminator; an empty file and a read error both give "".
     */
    public static String readFileFirstLine(File aFile) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(aFile));
            String line;
            StringBuilder strB = new StringBuilder("");
            while ((line = reader.readLine()) != null) {
                strB.append(line);
                break;
            }
            reader.close();
            return strB.toString();
        } catch (IOException e) {
            return "";
        }
    }

    public static String readFileFirstLine(String aPath) {
        return readFileFirstLine(new File(aPath));
    }

    /**
     * Resolves p against the directory relto, both split on "/". For example, relto "a/b" and p
     * "../c/d" give "a/c/d".
     */
    public static String absolutePath(String p, String relto) {
        List<String> relative = new ArrayList<>(Arrays.asList(relto.split("/")));
        List<String> segments = new ArrayList<>(Arrays.asList(p.split("/")));
        // last is the index in relative that the next plain segment is appended after; entries
        // beyond it are pending removal.
        int last = relative.size() - 1;
        String token;
        int sz = segments.size();
        for (int i = 0; i < sz; ++i) {
            int ns;
            token = segments.get(i);
            if (token == null || token.equals("") || token.equals("."))
                continue;
            // ".." only moves last back; the list is trimmed when the next plain segment arrives.
            if (token.equals("..")) {
                ns = last - 1;
                // Climbing more than one level above relto's first segment gives up and returns
                // only the last segment of p.
                if (ns < -1)
                    return segments.get(sz - 1);
                last = ns;
            } else {
                // Drops segments cancelled by earlier "..", e.g. [a, b] with last 0 becomes [a]
                // before "c" is added.
                for (int ll = relative.size() - 1; ll > last; --ll)
                    relative.remove(ll);
                relative.add(token);
                last = relative.size() - 1;
            }
        }
        // A leading "/" in relto splits into an empty first segment, so the join keeps the leading
        // slash, e.g. "/x/y" stays absolute.
        StringBuilder absolutePath = new StringBuilder();
        for (int i = 0; i < relative.size(); i++) {
            absolutePath.append(relative.get(i));
            if (i < relative.size() - 1)
                absolutePath.append("/");
        }
        return absolutePath.toString();
    }

}
