package com.fenranix.rxqy.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File and version helpers for the game's preload folder (the folder the Egret runtime fills
 * from the game URL) and the version files bundled in assets.
 */
public final class CyGameUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** Version used when a stream holds none. */
    private static final String NO_VERSION = "0.0.0.0";

    /** Four dot-separated integers, not part of a longer dotted number. */
    private static final Pattern VERSION_PATTERN =
            Pattern.compile("(?<![0-9])(?<![0-9]\\.)[0-9]+(?:\\.[0-9]+){3}(?!\\.?[0-9])");

    private CyGameUtil() {
    }

    /**
     * Relative preload folder of a game URL, as the Egret runtime lays it out: the URL up to and
     * including its last '/', with "://" replaced by "/" and ':' (a port) by "#0A".
     * E.g. "https://host:8080/game/index.html" gives "https/host#0A8080/game/".
     */
    public static String getFileDirByUrl(String url) {
        if (url == null) {
            return "";
        }
        String dir = url.substring(0, url.lastIndexOf('/') + 1);
        return dir.replace("://", "/").replace(":", "#0A");
    }

    /**
     * First version "a.b.c.d" in the stream (read as UTF-8), or "0.0.0.0" when there is none or
     * the stream cannot be read. The stream is left open for the caller.
     */
    public static String getCdnVersion(InputStream in) {
        if (in == null) {
            return NO_VERSION;
        }
        StringBuilder text = new StringBuilder();
        try {
            Reader reader = new InputStreamReader(in, UTF_8);
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return NO_VERSION;
        }
        Matcher matcher = VERSION_PATTERN.matcher(text);
        return matcher.find() ? matcher.group() : NO_VERSION;
    }

    /**
     * Whether the preloaded files may be kept: false when the new (bundled) version is newer than
     * the old (preloaded) one, comparing the parts numerically in order, true when it is equal or
     * older. Missing, null or non-numeric parts give false, so the caller clears the folder.
     */
    public static boolean checkVersionNeedUpdate(String[] newVersionValues, String[] oldVersionValues) {
        if (newVersionValues == null || oldVersionValues == null) {
            return false;
        }
        int length = Math.max(newVersionValues.length, oldVersionValues.length);
        for (int i = 0; i < length; i++) {
            BigInteger newPart = i < newVersionValues.length ? parsePart(newVersionValues[i]) : BigInteger.ZERO;
            BigInteger oldPart = i < oldVersionValues.length ? parsePart(oldVersionValues[i]) : BigInteger.ZERO;
            if (newPart == null || oldPart == null) {
                return false;
            }
            int compare = newPart.compareTo(oldPart);
            if (compare != 0) {
                return compare < 0;
            }
        }
        return true;
    }

    /** A version part of ASCII digits only, or null when it is anything else. */
    private static BigInteger parsePart(String part) {
        if (part == null || part.isEmpty()) {
            return null;
        }
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
        }
        return new BigInteger(part);
    }

    /**
     * First line of a UTF-8 text file (without a leading byte order mark). Returns the constant ""
     * when the file is missing, empty or unreadable, since callers compare with != "".
     */
    public static String getTxtFileContent(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), UTF_8));
            String line = reader.readLine();
            if (line != null && line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            if (line == null || line.isEmpty()) {
                return "";
            }
            return line;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes text (UTF-8) to dirPath + fileName, replacing what was there, and makes the folder
     * first if needed. Errors are printed, not thrown.
     */
    public static void writeTxtToFile(String text, String dirPath, String fileName) {
        File file = new File(dirPath + fileName);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, false), UTF_8);
            writer.write(text == null ? "" : text);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes a file, or a folder with everything in it. A symlink is removed itself; the folder
     * it points to is left alone.
     */
    public static void deleteFile(File file) {
        if (file == null) {
            return;
        }
        if (file.isDirectory() && !isSymlink(file)) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        file.delete();
    }

    /** Whether the file is a symlink, judged by its canonical path (java.nio.file needs API 26). */
    private static boolean isSymlink(File file) {
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent == null) {
                return false;
            }
            File resolvedHere = new File(parent.getCanonicalFile(), file.getName());
            return !resolvedHere.getCanonicalFile().equals(resolvedHere.getAbsoluteFile());
        } catch (IOException e) {
            // Unsure: treat as a link so nothing outside it is deleted.
            return true;
        }
    }
}
