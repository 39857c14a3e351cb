package com.sellatra.redstonecircuit.blueprint;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.data.InnerRedstoneNode;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.logic.ClockRule;
import com.sellatra.redstonecircuit.logic.ExtenderRule;
import com.sellatra.redstonecircuit.network.RCNetwork;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The export half of blueprint components: writes our section into a blueprint file that
 * Create has already saved, either directly on the server or after a client's upload.
 *
 * <p>Create's classes are only reached by name through reflection.
 */
public final class BlueprintExport {

    /**
     * The longest name isPlainNbtName accepts, including the ".nbt" suffix.
     */
    public static final int MAX_NAME_LENGTH = 128;

    private static final String NBT_SUFFIX = ".nbt";
    private static final String CREATE_PATHS = "com.simibubi.create.foundation.utility.CreatePaths";

    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    /** Create's uploaded-blueprint directory, looked up once. */
    private static boolean uploadedDirectoryDone;
    @Nullable
    private static Path uploadedDirectory;

    private BlueprintExport() {
    }

    /**
     * After an export: on a server level the section goes straight into the written file;
     * on a client the selection is remembered under the file name for a later upload.
     */
    public static void afterExport(@Nullable Object result, @Nullable Level level,
                                   @Nullable BlockPos first, @Nullable BlockPos second) {
        if (result == null || level == null || first == null || second == null) {
            return;
        }
        if (level instanceof ServerLevel sl) {
            // On a server, Create's result exposes the written Path. On a client it exposes only a
            // file name, which is kept until that blueprint is uploaded.
            if (accessor(result, "file") instanceof Path file) {
                attachToFile(file, sl, first, second);
            }
        } else {
            if (accessor(result, "fileName") instanceof String fileName) {
                BlueprintLocalSaves.remember(fileName, level.dimension(), first, second);
            }
        }
    }

    /** Tells the server which selection a blueprint about to be uploaded was made from. */
    public static void announceUpload(@Nullable String schematic) {
        if (schematic == null) {
            return;
        }
        BlueprintLocalSaves.Save save = BlueprintLocalSaves.find(schematic);
        if (save == null) {
            return;
        }
        try {
            // Sends the dimension and both corners saved under this name. afterUpload takes them
            // back by player and file name.
            PacketDistributor.sendToServer(new RCNetwork.SchematicSelectionPayload(schematic, save.dimension(),
                    save.first(), save.second()));
        } catch (RuntimeException | LinkageError notConnected) {
            reportOnce("announce", "the blueprint selection could not be announced: " + notConnected);
        }
    }

    /**
     * After an upload: attaches the section to the uploaded file if the player announced a
     * selection for it, the selection is within limits and the file is a plain name inside
     * the uploaded-blueprint directory.
     */
    public static void afterUpload(@Nullable ServerPlayer player, @Nullable String fileName) {
        if (player == null || fileName == null) {
            return;
        }
        // take removes the pending entry, so one announcement serves at most one upload.
        BlueprintUploadRequests.Pending pending = BlueprintUploadRequests.take(player.getUUID(), fileName);
        if (pending == null) {
            return;
        }
        // Corners only mean something in the dimension they were chosen in.
        if (!(player.level() instanceof ServerLevel level) || !level.dimension().equals(pending.dimension())) {
            reportOnce("dimension", "a blueprint selection was announced in "
                    + pending.dimension().location() + " and is not usable from "
                    + player.level().dimension().location());
            return;
        }
        // The announced corners come from the client, so size and distance from the player's
        // current position are checked here on the server.
        Optional<String> bad = limits(player, pending.first(), pending.second());
        if (bad.isPresent()) {
            reportOnce("upload-refused", "a blueprint selection was refused: " + bad.get());
            return;
        }
        Path uploaded = uploadedDirectory();
        if (uploaded == null) {
            return;
        }
        // Uploads sit in a subdirectory named after the player. Both steps are normalised so that
        // ".." segments are resolved before the startsWith check that follows.
        Path file = uploaded.resolve(player.getGameProfile().getName()).normalize().resolve(fileName).normalize();
        // Only a plain file name that stays inside the upload directory is touched.
        if (file.startsWith(uploaded) && isPlainNbtName(fileName) && Files.isRegularFile(file)) {
            attachToFile(file, level, pending.first(), pending.second());
        }
    }

    /**
     * Writes the section into an existing blueprint file through a temporary file. A file
     * that already carries a section is left alone.
     *
     * @return whether the section is now part of the file.
     */
    public static boolean attachToFile(@Nullable Path file, @Nullable ServerLevel level,
                                       @Nullable BlockPos first, @Nullable BlockPos second) {
        if (file == null || level == null || first == null || second == null) {
            return false;
        }
        BoundingBox box = BoundingBox.fromCorners(first, second);
        Vec3i dimensions = new Vec3i(box.getXSpan(), box.getYSpan(), box.getZSpan());
        // The size limit is checked again here because this method is public and afterExport
        // reaches it without any distance check.
        Optional<String> bad = BlueprintLimits.DEFAULT.refuse(dimensions);
        if (bad.isPresent()) {
            reportOnce("size", "a blueprint no longer carries components: " + bad.get());
            return false;
        }
        CompoundTag section = sectionFor(level, box, dimensions);
        if (section == null) {
            return false;
        }
        // The temporary file is placed beside the target, so the move stays inside one directory.
        Path temporary = file.resolveSibling(file.getFileName() + ".redstonecircuit");
        try {
            // the budget Create itself reads a schematic with, so no file Create loads is refused
            CompoundTag whole = NbtIo.readCompressed(file, NbtAccounter.create(0x20000000L));
            // The whole file is read before this check. A file that already has a section is left
            // as it was, and the result is false.
            if (whole.contains(BlueprintComponents.KEY)) {
                return false; // already stamped; never stamped twice
            }
            whole.put(BlueprintComponents.KEY, section);
            NbtIo.writeCompressed(whole, temporary);
            // The original is replaced only after the new content has been fully written to the
            // temporary file.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | RuntimeException e) {
            reportOnce("write", "a blueprint could not be given its components ("
                    + file.getFileName() + "): " + e);
            // deleteQuietly swallows its own errors, so this branch always ends by returning
            // false.
            deleteQuietly(temporary);
            return false;
        }
    }

    @Nullable
    private static CompoundTag sectionFor(ServerLevel level, BoundingBox box, Vec3i dimensions) {
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        if (store == null || store.isEmpty()) {
            return null;
        }
        // Entries are stored relative to the box's minimum corner. For example, with a box from
        // (10,64,-5) to (12,70,0), a node at (11,65,-3) is saved as (1,1,2).
        BlockPos origin = new BlockPos(box.minX(), box.minY(), box.minZ());
        List<BlueprintComponents.Node> nodes = new ArrayList<>();
        for (long key : store.positionKeys()) {
            BlockPos pos = BlockPos.of(key);
            if (!box.isInside(pos)) {
                continue;
            }
            InnerRedstoneNode node = store.get(key);
            // Empty nodes are not exported.
            if (node != null && !node.isEmpty()) {
                nodes.add(new BlueprintComponents.Node(pos.subtract(origin), node));
            }
        }
        List<BlueprintComponents.Clock> clocks = new ArrayList<>();
        for (long key : store.clockKeys()) {
            clockEntry(store, box, origin, key, clocks);
        }
        List<BlueprintComponents.Extender> extenders = new ArrayList<>();
        for (long key : store.extenderKeys()) {
            extenderEntry(store, box, origin, key, extenders);
        }
        List<BlueprintComponents.SyncTorch> syncTorches = new ArrayList<>();
        for (BlockPos pos : store.syncTorchPositions()) {
            syncTorchEntry(store, box, origin, pos, syncTorches);
        }
        if (nodes.isEmpty() && clocks.isEmpty() && extenders.isEmpty() && syncTorches.isEmpty()) {
            return null; // a selection without components writes no section at all
        }
        // All four kinds count against one shared entry limit.
        int entries = nodes.size() + clocks.size() + extenders.size() + syncTorches.size();
        if (BlueprintLimits.DEFAULT.refusesEntries(entries)) {
            reportOnce("entries", "a blueprint would carry " + entries + " components, the limit is "
                    + BlueprintLimits.DEFAULT.maxEntries());
            return null;
        }
        return BlueprintComponents.write(dimensions, nodes, clocks, extenders, syncTorches);
    }

    private static void clockEntry(InnerRedstoneStore store, BoundingBox box, BlockPos origin, long key,
                                   List<BlueprintComponents.Clock> out) {
        BlockPos pos = BlockPos.of(key);
        if (!box.isInside(pos)) {
            return;
        }
        ClockRule.Setting setting = store.clockAt(pos);
        if (setting != null) {
            out.add(new BlueprintComponents.Clock(pos.subtract(origin), setting));
        }
    }

    /** A sync torch inside the box is taken along when it has a channel above 0. */
    private static void syncTorchEntry(InnerRedstoneStore store, BoundingBox box, BlockPos origin, BlockPos pos,
                                        List<BlueprintComponents.SyncTorch> out) {
        if (!box.isInside(pos)) {
            return;
        }
        int channel = store.syncTorchChannelAt(pos);
        // A channel of 0 or below means no channel, and such torches are left out.
        if (channel > 0) {
            out.add(new BlueprintComponents.SyncTorch(pos.subtract(origin), channel));
        }
    }

    private static void extenderEntry(InnerRedstoneStore store, BoundingBox box, BlockPos origin, long key,
                                      List<BlueprintComponents.Extender> out) {
        BlockPos pos = BlockPos.of(key);
        if (!box.isInside(pos)) {
            return;
        }
        ExtenderRule.Setting setting = store.extenderAt(pos);
        if (setting != null) {
            out.add(new BlueprintComponents.Extender(pos.subtract(origin), setting));
        }
    }

    // --- shared ---------------------------------------------------------------

    /** The size limit of a selection, then its distance from the player. */
    public static Optional<String> limits(ServerPlayer player, BlockPos first, BlockPos second) {
        // fromCorners accepts the corners in any order. Spans are inclusive, so two equal corners
        // give a size of 1x1x1.
        BoundingBox box = BoundingBox.fromCorners(first, second);
        Vec3i size = new Vec3i(box.getXSpan(), box.getYSpan(), box.getZSpan());
        Optional<String> tooBig = BlueprintLimits.DEFAULT.refuse(size);
        if (tooBig.isPresent()) {
            return tooBig;
        }
        // Distance is measured to the nearest point of the box, given by its minimum corner and
        // size.
        return BlueprintLimits.DEFAULT.refuseDistance(player.blockPosition(),
                new BlockPos(box.minX(), box.minY(), box.minZ()), size);
    }

    /** Only a plain {@code .nbt} file name: no separators, no colon, no control characters, no "..". */
    public static boolean isPlainNbtName(@Nullable String fileName) {
        // The length must exceed 4 so that something comes before ".nbt". ".." is refused anywhere
        // in the name, including inside "a..b.nbt".
        if (fileName == null || fileName.length() <= NBT_SUFFIX.length() || fileName.length() > MAX_NAME_LENGTH
                || !fileName.endsWith(NBT_SUFFIX) || fileName.contains("..")) {
            return false;
        }
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            // c < ' ' refuses characters 0 to 31.
            if (c == '/' || c == '\\' || c == ':' || c < ' ') {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private static Path uploadedDirectory() {
        if (uploadedDirectoryDone) {
            return uploadedDirectory;
        }
        // This is set before the lookup, so a failed lookup is never tried again and its null
        // result is kept.
        uploadedDirectoryDone = true;
        try {
            Class<?> paths = Class.forName(CREATE_PATHS, false, BlueprintExport.class.getClassLoader());
            Field field = paths.getField("UPLOADED_SCHEMATICS_DIR");
            Object directory = field.get(null);
            uploadedDirectory = directory instanceof Path path ? path : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            uploadedDirectory = null;
            reportOnce("paths", "the uploaded-blueprint directory could not be reached: " + e);
        }
        return uploadedDirectory;
    }

    /** Calls a no-argument method of Create's export result by name. */
    @Nullable
    private static Object accessor(Object result, String name) {
        try {
            Method method = result.getClass().getMethod(name);
            return method.invoke(result);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // The key includes the method name, so "file" and "fileName" each warn once.
            reportOnce("result-" + name, "a blueprint export could not be read back: " + e);
            return null;
        }
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static void reportOnce(String key, String message) {
        if (REPORTED.add(key)) {
            RCConfig.LOGGER.warn("[redstonecircuit] blueprint components: {}", message);
        }
    }
}
