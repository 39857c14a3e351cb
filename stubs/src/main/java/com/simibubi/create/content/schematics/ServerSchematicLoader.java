// Stand-in for Create's com.simibubi.create.content.schematics.ServerSchematicLoader (plain replacement: receives uploads into the upload folder).
package com.simibubi.create.content.schematics;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.simibubi.create.foundation.utility.CreatePaths;

import net.minecraft.server.level.ServerPlayer;

/** Writes each player's uploads to {@code uploaded/<player>/<file>}; the file is complete once the upload finishes. */
public class ServerSchematicLoader {
    /** The largest upload accepted, in bytes. */
    public static final long MAX_UPLOAD_SIZE = 256 * 1024;

    private static class SchematicUploadEntry {
        private final OutputStream stream;
        private final long totalBytes;
        private long bytesUploaded;

        SchematicUploadEntry(OutputStream stream, long totalBytes) {
            this.stream = stream;
            this.totalBytes = totalBytes;
        }
    }

    private final Map<String, SchematicUploadEntry> activeUploads = new HashMap<>();

    private static String uploadId(ServerPlayer player, String schematic) {
        return player.getGameProfile().getName() + "/" + schematic;
    }

    /**
     * Unlike Create, where an upload is tied to a schematic table and the size limit comes from
     * the server config, this stub accepts any upload up to the fixed limit, with no table needed.
     */
    public void handleNewUpload(ServerPlayer player, String schematic, long size) {
        Path folder = CreatePaths.UPLOADED_SCHEMATICS_DIR.resolve(player.getGameProfile().getName()).normalize();
        Path file = folder.resolve(schematic).normalize();
        if (!schematic.endsWith(".nbt") || !file.startsWith(folder) || size > MAX_UPLOAD_SIZE) {
            return;
        }
        String id = uploadId(player, schematic);
        try {
            cancel(id);
            Files.createDirectories(folder);
            Files.deleteIfExists(file);
            activeUploads.put(id, new SchematicUploadEntry(Files.newOutputStream(file), size));
        } catch (IOException e) {
            activeUploads.remove(id);
        }
    }

    public void handleWriteRequest(ServerPlayer player, String schematic, byte[] data) {
        String id = uploadId(player, schematic);
        SchematicUploadEntry entry = activeUploads.get(id);
        if (entry == null) {
            return;
        }
        entry.bytesUploaded += data.length;
        try {
            if (entry.bytesUploaded > entry.totalBytes) {
                cancel(id);
                return;
            }
            entry.stream.write(data);
        } catch (IOException e) {
            cancel(id);
        }
    }

    /**
     * Create also puts a schematic item for the finished file into the schematic table; this stub
     * only closes the stream and forgets the upload.
     */
    public void handleFinishedUpload(ServerPlayer player, String schematic) {
        String id = uploadId(player, schematic);
        SchematicUploadEntry entry = activeUploads.get(id);
        if (entry == null) {
            return;
        }
        try {
            entry.stream.close();
            activeUploads.remove(id);
        } catch (IOException e) {
            activeUploads.remove(id);
        }
    }

    private void cancel(String id) {
        SchematicUploadEntry entry = activeUploads.remove(id);
        if (entry == null) {
            return;
        }
        try {
            entry.stream.close();
        } catch (IOException ignored) {
            // the upload is dropped either way
        }
    }
}
