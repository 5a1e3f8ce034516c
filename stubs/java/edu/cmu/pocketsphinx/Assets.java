// Stand-in for CMU PocketSphinx (edu.cmu.pocketsphinx.Assets): copies the model files the app
// ships under assets/sync into the app's external files dir ("sync") and returns that dir. When
// the app ships none, the dir is still created and returned.
package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Assets {

    private static final String SYNC_DIR = "sync";

    private final AssetManager assetManager;
    private final File externalDir;

    public Assets(Context context) throws IOException {
        File appDir = context.getExternalFilesDir(null);
        if (appDir == null) {
            appDir = context.getFilesDir();
        }
        if (appDir == null) {
            throw new IOException("No files dir for the models");
        }
        assetManager = context.getAssets();
        externalDir = new File(appDir, SYNC_DIR);
    }

    public File syncAssets() throws IOException {
        if (!externalDir.isDirectory() && !externalDir.mkdirs()) {
            throw new IOException("Cannot create " + externalDir);
        }
        copy(SYNC_DIR, externalDir);
        return externalDir;
    }

    private void copy(String assetPath, File target) throws IOException {
        String[] children = assetManager.list(assetPath);
        if (children != null && children.length > 0) {
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("Cannot create " + target);
            }
            for (String child : children) {
                copy(assetPath + "/" + child, new File(target, child));
            }
            return;
        }
        InputStream in;
        try {
            in = assetManager.open(assetPath);
        } catch (FileNotFoundException e) {
            // an empty directory, or no models shipped at all
            return;
        }
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
