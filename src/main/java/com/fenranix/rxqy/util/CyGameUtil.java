package com.fenranix.rxqy.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * File and version helpers for the game's preload folder (the folder the Egret runtime fills
 * from the game URL) and the version files bundled in assets.
 */
public class CyGameUtil {

    private static final Pattern VERSION_PATTERN = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");

    /**
     * Relative preload folder of a game URL, as the Egret runtime lays it out: the URL up to and
     * including its last '/', with "://" replaced by "/" and ':' (a port) by "#0A".
     * E.g. "https://host:8080/game/index.html" gives "https/host#0A8080/game/".
     */
    public static String getFileDirByUrl(String url) {
        String dir = url.substring(0, url.lastIndexOf('/') + 1);
        return dir.replace("://", "/").replace(":", "#0A");
    }

    /**
     * First version "a.b.c.d" in cdnVersion.xml, or "0.0.0.0" when there is none. The stream is
     * left open for the caller.
     */
    public static String getCdnVersion(InputStream in) {
        String version = new Scanner(in, "UTF-8").findWithinHorizon(VERSION_PATTERN, 0);
        return version == null ? "0.0.0.0" : version;
    }

    /**
     * Whether the preloaded files may be kept: false when the new (bundled) version is newer than
     * the old (preloaded) one, comparing the parts as numbers in order; true when equal or older.
     */
    public static boolean checkVersionNeedUpdate(String[] newVersionValues, String[] oldVersionValues) {
        for (int i = 0; i < newVersionValues.length; i++) {
            int compare = Integer.compare(Integer.parseInt(newVersionValues[i]), Integer.parseInt(oldVersionValues[i]));
            if (compare != 0) {
                return compare < 0;
            }
        }
        return true;
    }

    /**
     * First line of a text file; the constant "" when the file is missing, empty or unreadable,
     * since callers compare with != "".
     */
    public static String getTxtFileContent(File file) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line = reader.readLine();
            return line == null || line.isEmpty() ? "" : line;
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Writes text to dirPath + fileName, replacing what was there; makes the folder first.
     */
    public static void writeTxtToFile(String text, String dirPath, String fileName) {
        new File(dirPath).mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(dirPath + fileName), "UTF-8")) {
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
