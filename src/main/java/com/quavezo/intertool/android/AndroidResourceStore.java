/*
 * Maps the store interface onto an Android app: bundled files come from the APK assets and user
 * files live in the app's private files directory. ensureUserFileFromBundledIfMissing seeds a user
 * file once from the matching asset, or creates it empty, and never touches an existing file.
 * overwriteUserFileFromBundled replaces the file from the asset whenever one exists.
 */
package com.quavezo.intertool.android;

import android.content.Context;

import com.quavezo.intertool.spi.ResourceStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

public final class AndroidResourceStore implements ResourceStore {
    private final Context context;
    private final Path userDir;

    public AndroidResourceStore(Context context) {
        // The application context is kept, not the passed one; the files directory is resolved
        // once at construction.
        this.context = context.getApplicationContext();
        this.userDir = context.getFilesDir().toPath();
    }

    @Override
    public Path userDataDirectory() {
        return userDir;
    }

    @Override
    public Optional<InputStream> openBundled(String assetName) {
        try {
            // The caller owns the returned stream and must close it; any IOException, including a
            // missing asset, becomes empty.
            return Optional.of(context.getAssets().open(assetName));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    @Override
    public Path resolveUserFile(String fileName) {
        return userDir.resolve(fileName);
    }

    @Override
    public void ensureUserFileFromBundledIfMissing(String fileName) throws IOException {
        Path target = resolveUserFile(fileName);
        if (Files.exists(target)) {
            return;
        }
        Optional<InputStream> bundled = openBundled(fileName);
        if (!bundled.isPresent()) {
            // No bundled asset: create an empty file
            Files.createDirectories(userDir);
            Files.createFile(target);
            return;
        }
        try (InputStream in = bundled.get()) {
            Files.createDirectories(userDir);
            // REPLACE_EXISTING also covers a file that appeared after the existence check above.
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void overwriteUserFileFromBundled(String fileName) throws IOException {
        Path target = resolveUserFile(fileName);
        Optional<InputStream> bundled = openBundled(fileName);
        Files.createDirectories(userDir);
        if (bundled.isPresent()) {
            try (InputStream in = bundled.get()) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } else if (!Files.exists(target)) {
            Files.createFile(target);
        }
    }
}
