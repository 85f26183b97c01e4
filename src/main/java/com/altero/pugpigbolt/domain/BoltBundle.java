/*
 * Reads files from one folder of the app's assets, either as streams or as whole UTF-8 strings;
 * App keeps the bundle in use in activeBundle.
 */
package com.altero.pugpigbolt.domain;

import android.content.res.AssetManager;

import com.altero.pugpigbolt.App;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class BoltBundle {

    public static BoltBundle activeBundle;

    private final AssetManager assets;
    private final String folder;

    public BoltBundle(AssetManager assets, String folder) {
        this.assets = assets;
        this.folder = folder;
    }

    /**
     * The file at the path in the bundle, or null when it has none.
     */
    public InputStream getFile(String path) {
        try {
            // Paths are relative to the folder, e.g. folder "bundle/" and path "config.json" open
            // "bundle/config.json".
            return assets.open(folder + path);
        }
        catch (IOException e) {
            App.getLog().w("BoltBundle: no file %s", path);
            return null;
        }
    }

    public String getFileAsString(String path) {
        InputStream in = getFile(path);
        if (in == null) {
            return null;
        }
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so the single token is the
            // whole file.
            return scanner.useDelimiter("\\A").next();
        }
    }
}
