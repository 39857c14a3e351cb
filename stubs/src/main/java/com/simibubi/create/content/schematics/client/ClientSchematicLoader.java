// Stand-in for Create's com.simibubi.create.content.schematics.client.ClientSchematicLoader (plain replacement: reads local files for upload).
package com.simibubi.create.content.schematics.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.simibubi.create.content.schematics.ServerSchematicLoader;
import com.simibubi.create.foundation.utility.CreatePaths;

import net.minecraft.server.level.ServerPlayer;

/**
 * Uploads local schematics piece by piece. Each {@link #tick} hands the server loader what the upload packets would
 * carry: the begin (name and size), the next piece of every upload, and the finish once a file is used up.
 */
public class ClientSchematicLoader {
    public static final int PACKET_SIZE = 1024;

    private static class Upload {
        private final InputStream stream;
        private final long size;
        private boolean begun;

        Upload(InputStream stream, long size) {
            this.stream = stream;
            this.size = size;
        }
    }

    private final Map<String, Upload> activeUploads = new LinkedHashMap<>();

    /** Opens the local file {@code schematics/<schematic>} for upload; an unreadable or too big one is skipped. */
    public void startNewUpload(String schematic) {
        // Unlike Create, an oversized or unreadable file is dropped silently, with no message to
        // the player.
        Path file = CreatePaths.SCHEMATICS_DIR.resolve(schematic).normalize();
        if (!file.startsWith(CreatePaths.SCHEMATICS_DIR) || !Files.isRegularFile(file)) {
            return;
        }
        try {
            long size = Files.size(file);
            if (size > ServerSchematicLoader.MAX_UPLOAD_SIZE) {
                return;
            }
            activeUploads.put(schematic, new Upload(Files.newInputStream(file), size));
        } catch (IOException e) {
            // nothing to upload
        }
    }

    public boolean isUploading(String schematic) {
        return activeUploads.containsKey(schematic);
    }

    /** Sends one step of every upload to {@code server} as {@code player}. */
    public void tick(ServerSchematicLoader server, ServerPlayer player) {
        Iterator<Map.Entry<String, Upload>> it = activeUploads.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Upload> entry = it.next();
            Upload upload = entry.getValue();
            try {
                // Create sends the begin from startNewUpload; here it waits for the first tick, so
                // pieces follow a tick later.
                if (!upload.begun) {
                    upload.begun = true;
                    server.handleNewUpload(player, entry.getKey(), upload.size);
                    continue;
                }
                byte[] piece = upload.stream.readNBytes(PACKET_SIZE);
                if (piece.length > 0) {
                    server.handleWriteRequest(player, entry.getKey(), piece);
                }
                if (piece.length < PACKET_SIZE) {
                    upload.stream.close();
                    server.handleFinishedUpload(player, entry.getKey());
                    it.remove();
                }
            } catch (IOException e) {
                it.remove();
            }
        }
    }
}
