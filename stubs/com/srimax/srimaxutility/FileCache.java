// Stand-in for the maker's utility library (not on any registry): files kept in a named folder of the app's cache directory.
package com.srimax.srimaxutility;

import android.content.Context;

import java.io.File;

public class FileCache {

    private final File folder;

    public FileCache(Context context, String folder) {
        this.folder = new File(context.getCacheDir(), folder);
        this.folder.mkdirs();
    }

    public File getFile(String name) {
        return new File(folder, name);
    }

    public void deleteFile(String name) {
        getFile(name).delete();
    }
}
