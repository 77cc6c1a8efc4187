package com.weldabex.ttssetup;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtil {
    /**
     * Copy buffer size in bytes, used for each read/write chunk.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Extracts a zip file to a directory.
     *
     * @param zipFilePath path of the zip file
     * @param destDirectoryPath path of the destination directory
     * @throws IOException
     */
    public static void unzip(String zipFilePath, String destDirectoryPath) throws IOException {
        File destDir = new File(destDirectoryPath);
        // mkdir() creates only the last level, so the parent of destDirectoryPath must exist.
        if (!destDir.exists())
            destDir.mkdir();
        // The trailing separator stops a sibling such as "dest2" from passing the prefix check for
        // "dest".
        String destCanonical = destDir.getCanonicalPath() + File.separator;

        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry = zipIn.getNextEntry();
            // iterate over entries in the zip file
            while (entry != null) {
                String filePath = destDirectoryPath + File.separator + entry.getName();
                // skip entries that would land outside the destination directory
                if (!new File(filePath).getCanonicalPath().startsWith(destCanonical)) {
                    zipIn.closeEntry();
                    entry = zipIn.getNextEntry();
                    continue;
                }
                if (!entry.isDirectory()) {
                    // if the entry is a file, makes its folders and extracts it
                    new File(filePath).getParentFile().mkdirs();
                    extractFile(zipIn, filePath);
                } else {
                    // if the entry is a directory, make the directory
                    File dir = new File(filePath);
                    dir.mkdir();
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        }
    }

    /**
     * Extracts a single entry from a zip file into a directory.
     *
     * @param zipFilePath path of the zip file
     * @param entryName path of the entry to extract
     * @param destDirectoryPath path of the destination directory
     * @throws IOException
     */
    public static void extractFile(String zipFilePath, String entryName, String destDirectoryPath) throws IOException {
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry = zipIn.getNextEntry();
            // iterate over entries in the zip file
            while (entry != null) {
                if (!entry.isDirectory() && entryName.equals(entry.getName())) {
                    String name = entry.getName();
                    int slashAt = name.lastIndexOf(File.separator);
                    if (slashAt > -1)
                        name = name.substring(slashAt + 1, name.length());
                    String filePath = destDirectoryPath + File.separator + name;
                    extractFile(zipIn, filePath);
                    break;
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        }
    }

    /**
     * Any error, including a missing zip, yields false.
     */
    public static boolean containsFile(String zipFilePath, String entryName) {
        boolean ret = false;
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry = zipIn.getNextEntry();
            // iterate over entries in the zip file
            while (entry != null) {
                if (!entry.isDirectory() && entryName.equals(entry.getName())) {
                    ret = true;
                    break;
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Extracts a zip entry (file entry)
     *
     * @param zipIn
     * @param filePath
     * @throws IOException
     */
    private static void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
        // An existing file at filePath is overwritten.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read = 0;
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        }
    }
}
