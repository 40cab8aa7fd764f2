/*
 * Loads the server settings and the AID registry from user-writable files. Before each read, the
 * ResourceStore copies the bundled default into place if the user file is missing. Progress lines
 * go to an optional trace sink that can be replaced at any time.
 */
package com.quavezo.intertool.core.config;

import com.quavezo.intertool.spi.ConfigRepository;
import com.quavezo.intertool.spi.ResourceStore;
import com.quavezo.intertool.spi.model.AppConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** File-backed implementation of {@link ConfigRepository} for {@code server.txt} and AID registry. */
public final class FileConfigRepository implements ConfigRepository {

    private final ResourceStore store;

    /**
     * volatile because the sink may be set from another thread. trace() reads it once into a
     * local, so a concurrent change to null can't slip between the check and the call.
     */
    private volatile Consumer<String> traceSink;

    public FileConfigRepository(ResourceStore store) {
        this.store = store;
    }

    public void setTraceSink(Consumer<String> traceSink) {
        this.traceSink = traceSink;
    }

    private void trace(String line) {
        Consumer<String> sink = traceSink;
        if (sink != null) {
            sink.accept(line);
        }
    }

    @Override
    public AppConfig loadServerConfig() throws IOException {
        store.ensureUserFileFromBundledIfMissing("server.txt");
        // ServerConfigParser also writes a default file if the file is still missing after the
        // copy.
        return ServerConfigParser.parse(store.resolveUserFile("server.txt"));
    }

    @Override
    public List<String> loadAidRegistry() throws IOException {
        trace("loadAidRegistry: ensureUserFile po_scan_AID_Registry.cfg");
        store.ensureUserFileFromBundledIfMissing("po_scan_AID_Registry.cfg");
        Path p = store.resolveUserFile("po_scan_AID_Registry.cfg");
        trace("loadAidRegistry: path=" + p.toAbsolutePath());
        if (!Files.exists(p)) {
            trace("loadAidRegistry: file missing, returning empty list");
            return Collections.emptyList();
        }
        // Lines are returned raw, with blanks and comment lines kept and nothing trimmed.
        List<String> lines = Files.readAllLines(p, StandardCharsets.UTF_8);
        trace("loadAidRegistry: read " + lines.size() + " raw lines from disk");
        return lines;
    }
}
