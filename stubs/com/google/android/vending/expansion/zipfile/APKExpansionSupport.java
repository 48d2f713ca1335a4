/*
 * Stand-in for the APK expansion zip library (not served): finds the expansion files of a version
 * under <external storage>/Android/obb/<package>/.
 */
package com.google.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport {
    /**
     * The main file of mainVersion and, when patchVersion is above 0, its patch file; null when
     * neither is there.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        String packageName = ctx.getPackageName();
        // External storage is not checked for being mounted here, unlike the library, which checks
        // first.
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        List<File> files = new ArrayList<>();
        File main = new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
        if (main.isFile()) {
            files.add(main);
        }
        File patch = new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb");
        if (patchVersion > 0 && patch.isFile()) {
            files.add(patch);
        }
        return files.isEmpty() ? null : new ZipResourceFile(files);
    }
}
