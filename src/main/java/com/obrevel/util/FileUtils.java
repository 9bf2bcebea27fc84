/*
 * Static helpers that resolve the external storage root, test and delete single files, create
 * directories, store one Java-serialized object per file, and compress one file into a zip
 * archive. Most methods run their checks inside a do/while(false) block, so any failed check
 * breaks out to a single return of a default result (false, null or an error code) instead of
 * throwing. Caught exceptions are printed and swallowed. zipFile builds on isFile, addFileToZip
 * and deleteFile, and getExternalStoragePath falls back to getSdcardPath whenever the platform
 * cannot supply a mounted directory.
 */
package com.obrevel.util;

import android.Manifest;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    /**
     * Probes two fixed mount points in order and returns the first that exists as a directory, or
     * an empty string when neither does; the do/while(false) has no break and runs exactly once.
     */
    private static String getSdcardPath() {
        String path = "";
        do {
            File sdcard_1 = new File("/sdcard");
            if(sdcard_1.exists() && sdcard_1.isDirectory()) {
                path = sdcard_1.getAbsolutePath();
            }
            else {
                File sdcard_2 = new File("/mnt/sdcard");
                if(sdcard_2.exists() && sdcard_2.isDirectory()) {
                    path = sdcard_2.getAbsolutePath();
                }
                else {
                    path = "";
                }
            }
        } while (false);
        return path;
    }
    /**
     * Uses the platform external storage directory only when its state is MEDIA_MOUNTED and the
     * directory object is non-null and exists. Each failing check falls back to getSdcardPath, so
     * the result can be an empty string but is never null.
     */
    public static String getExternalStoragePath() {
        String path = "";
        do {
            String state = Environment.getExternalStorageState();
            if(StringUtils.isEmpty(state)) {
                path = getSdcardPath();
                break;
            }
            if(!state.equals(Environment.MEDIA_MOUNTED)) {
                path = getSdcardPath();
                break;
            }
            File external = Environment.getExternalStorageDirectory();
            if(null == external) {
                path = getSdcardPath();
                break;
            }
            if(!external.exists()) {
                path = getSdcardPath();
                break;
            }
            path = external.getAbsolutePath();
        }while (false);
        return path;
    }
    /**
     * True only for an existing regular file; a null or empty path, a missing path and a directory
     * all give false.
     */
    public static boolean isFile(final String path) {
        boolean ret = false;
        do {
            if(StringUtils.isEmpty(path)) {
                break;
            }
            File file = new File(path);
            if(!file.exists()) {
                break;
            }
            if(!file.isFile()) {
                break;
            }

            ret = true;
        }while (false);
        return ret;
    }
    /**
     * Treats a path that does not exist as already deleted and returns true. For a regular file it
     * returns what File.delete reports. An empty path or an existing directory gives false and
     * nothing is removed.
     */
    public static boolean deleteFile(final String path) {
        boolean ret = false;
        do {
            if(StringUtils.isEmpty(path)) {
                break;
            }
            File file = new File(path);
            if(!file.exists()) {
                ret = true;
                break;
            }
            if(file.isFile()) {
                ret = file.delete();
                break;
            }
        }while (false);
        return ret;
    }
    /**
     * When bFile is true the path names a file and only its parent is ensured, e.g. "/a/b/c.txt"
     * yields "/a/b"; otherwise the path itself is the directory. Succeeds if the directory already
     * exists or mkdirs creates it, and fails if a non-directory occupies that path.
     */
    public static boolean createDirectory(final String path, boolean bFile) {
        boolean ret = false;
        do {
            if(StringUtils.isEmpty(path)) {
                break;
            }

            final String root_dir = (bFile ? getParentPath(path) : path);
            // getParentPath gives null for a name with no slash after index 0, such as "c.txt" or
            // "/c.txt", so such paths fail when bFile is set.
            if(StringUtils.isEmpty(root_dir)) {
                break;
            }
            File file = new File(root_dir);
            if(file.exists()) {
                if(!file.isDirectory()) {
                    break;
                }
            }
            else {
                if(!file.mkdirs()) {
                    break;
                }
            }
            ret = true;
        }while (false);
        return ret;
    }

    /**
     * Keeps everything before the last '/', e.g. "/a/b/c" gives "/a/b" and "/a/b/" gives "/a/b". A
     * slash only at index 0, or no slash at all, gives null rather than "/" or "".
     */
    public static String getParentPath(final String path) {
        String parentPath = null;
        do {
            if(StringUtils.isEmpty(path)) {
                break;
            }
            int lastSlashIndex = path.lastIndexOf("/");
            if(lastSlashIndex <= 0) {
                break;
            }

            parentPath = path.substring(0, lastSlashIndex);
        }while (false);
        return parentPath;
    }
    /**
     * Serializes obj into path through an ObjectOutputStream and creates the file if it is
     * missing. With append set, old bytes are kept, but each call writes a new stream header, so
     * readObject returns only the first object of such a file.
     */
    public static boolean writeObject(final String path, final Object obj, final boolean append) {
        boolean ret = false;
        do {
            if(StringUtils.isEmpty(path) || null == obj) {
                break;
            }

            File file = new File(path);
            if(!file.exists()) {
                try {
                    if(!file.createNewFile()) {
                        break;
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
            if(!file.isFile()) {
                break;
            }

            FileOutputStream output = null;
            try {
                output = new FileOutputStream(file, append);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if(null == output) {
                break;
            }
            ObjectOutputStream oOutput = null;
            try {
                oOutput = new ObjectOutputStream(output);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // If the object stream could not be built, the raw file stream is closed here, because
            // the finally block below only covers the write.
            if(null == oOutput) {
                try {
                    output.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            try {
                oOutput.writeObject(obj);
                ret = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                // Both streams are closed however the write ended; ret reflects only whether
                // writeObject returned normally.
                try {
                    oOutput.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    output.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }while (false);
        return ret;
    }
    /**
     * Reads the first serialized object in the file and leaves the cast to the caller. Returns
     * null for an empty path, a missing or non-regular file, a bad stream header, an unknown class
     * or any read error.
     */
    public static Object readObject(final String path) {
        Object obj = null;
        do {
            if(StringUtils.isEmpty(path)) {
                break;
            }
            File file = new File(path);
            if(!file.exists()) {
                break;
            }
            if(!file.isFile()) {
                break;
            }

            FileInputStream input = null;
            try {
                input = new FileInputStream(path);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if(null == input) {
                break;
            }
            ObjectInputStream oInput = null;
            try {
                oInput = new ObjectInputStream(input);
            }
            catch (StreamCorruptedException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            if(null == oInput) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            try {
                obj = oInput.readObject();
            }
            catch (OptionalDataException e) {
                e.printStackTrace();
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            try {
                oInput.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            try {
                input.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }while (false);
        return obj;
    }
    /**
     * Opens one zip entry named after the file's own name, without its directories, and copies the
     * file through an 8 KB buffer. The entry is not closed here, so the caller must finish it.
     * Returns false for a missing file or any caught error, and the input stream is closed in
     * finally.
     */
    public static boolean addFileToZip(final String filePath, ZipOutputStream output) {
        boolean ret = false;
        FileInputStream input = null;
        do {
            File targetFile = new File(filePath);
            if(null == targetFile) {
                break;
            }
            if(!targetFile.exists()) {
                break;
            }
            try {
                output.putNextEntry(new ZipEntry(targetFile.getName()));
                input = new FileInputStream(targetFile);
                byte[] buffer = new byte[8192];
                for( ; ; ) {
                    int count = 0;
                    count = input.read(buffer);
                    // read returns -1 only at end of file; any other count, even 0, is written and
                    // the loop goes on.
                    if(-1 == count) {
                        break;
                    }
                    output.write(buffer, 0, count);
                }
                ret = true;
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                ret = false;
            }
            catch (NullPointerException e) {
                e.printStackTrace();
                ret = false;
            }
            catch (OutOfMemoryError e) {
                // running out of memory leaves a partial entry, so the copy has failed
                e.printStackTrace();
                ret = false;
            }
            catch (IOException e) {
                e.printStackTrace();
                ret = false;
            }
            catch (Exception e) {
                e.printStackTrace();
                ret = false;
            }
            finally {
                try {
                    if(null != input) {
                        input.close();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }while (false);
        return ret;
    }

    /**
     * Compresses one regular file into a new zip at outputFile and returns 0 on success. Error
     * codes: -1 for an empty output path, -2 for an empty input path, -3 when the input is not a
     * regular file or the output cannot be opened, and -4 when copying fails, in which case the
     * partial archive is deleted.
     */
    public static int zipFile(final String outputFile, final String inputFile) {
        int ret = -3;
        do {
            if(StringUtils.isEmpty(outputFile)) {
                ret = -1;
                break;
            }
            if(StringUtils.isEmpty(inputFile)) {
                ret = -2;
                break;
            }
            if(!isFile(inputFile)) {
                break;
            }

            ZipOutputStream zipOut = null;
            try {
                zipOut = new ZipOutputStream(new FileOutputStream(outputFile));
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if(null == zipOut) {
                break;
            }
            boolean succeed = addFileToZip(inputFile, zipOut);
            try {
                // The entry and the archive are closed before success is checked, so the output
                // stream is released before deleteFile removes a failed archive.
                zipOut.closeEntry();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            try {
                zipOut.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            if(!succeed) {
                deleteFile(outputFile);
                ret = -4;
                break;
            }

            ret = 0;
        }while (false);
        return ret;
    }

    private static String[] permissions = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
}
