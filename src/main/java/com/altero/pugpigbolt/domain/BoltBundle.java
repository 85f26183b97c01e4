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

    public InputStream getFile(String path) throws IOException {
        return assets.open(folder + path);
    }

    public String getFileAsString(String path) {
        try (Scanner scanner = new Scanner(getFile(path), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
        catch (IOException e) {
            App.getLog().w("BoltBundle: no file %s", path);
            return null;
        }
    }
}
