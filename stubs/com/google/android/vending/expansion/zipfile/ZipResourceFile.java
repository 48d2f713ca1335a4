/*
 * Stand-in for the APK expansion zip library's ZipResourceFile: reads entries of the expansion
 * zips with java.util.zip; a patch file's entry wins over the main file's.
 */
package com.google.android.vending.expansion.zipfile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final List<File> zipFiles;

    ZipResourceFile(List<File> zipFiles) {
        this.zipFiles = zipFiles;
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        for (int i = zipFiles.size() - 1; i >= 0; i--) {
            try (ZipFile zip = new ZipFile(zipFiles.get(i))) {
                ZipEntry entry = zip.getEntry(assetPath);
                if (entry != null) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        return new ByteArrayInputStream(in.readAllBytes());
                    }
                }
            }
        }
        // An asset in no file throws here; the library's getInputStream returns null instead.
        throw new FileNotFoundException(assetPath + " is in no expansion file");
    }
}
