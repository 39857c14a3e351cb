package com.sellatra.redstonecircuit.structure;

import com.sellatra.redstonecircuit.RCConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * The note of an in-flight release, so that a release interrupted before it
 * finished is resumed at the next start instead of being abandoned.
 *
 * <p>One file per structure, under {@code <world>/redstonecircuit/releases/},
 * holding where the release was headed and what was being released there.
 * The payload itself is loaded afresh by id on resume.
 */
public final class ReleaseJournal {
    /**
     * Name of the folder under the mod's world folder. directory() builds the path from it, so
     * renaming it would leave journals already on disk unread.
     */
    public static final String DIRECTORY = "releases";

    private static final String SUFFIX = ".nbt";

    /** One interrupted release: which structure, into which world, where to. */
    public record Entry(UUID structureId, String name, ResourceKey<Level> dimension, BlockPos origin) {}

    /** {@code <world>/redstonecircuit/releases}. */
    public static Path directory(net.minecraft.server.MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT)
                .resolve("redstonecircuit")
                .resolve(DIRECTORY);
    }

    public static Path fileOf(Path directory, UUID structureId) {
        // The file name is the structure id alone, so a second write for the same structure
        // overwrites the first. At most one journal exists per structure.
        return directory.resolve(structureId.toString().toLowerCase(java.util.Locale.ROOT) + SUFFIX);
    }

    /** Record (or refresh) a release in progress. Bookkeeping: failure warns. */
    public static void writeTo(Path directory, Entry entry) {
        try {
            // Creates the folder on first use. A folder that already exists is not an error.
            Files.createDirectories(directory);
            CompoundTag tag = save(entry);
            NbtIo.writeCompressed(tag, fileOf(directory, entry.structureId()));
        } catch (IOException failed) {
            RCConfig.LOGGER.warn("[redstonecircuit] could not write the release journal for {} at {}; "
                    + "a crash during this release would leave it half-written",
                    entry.name(), entry.origin().toShortString(), failed);
        }
    }

    /** A release just finished cleanly: forget it. */
    public static void removeFrom(Path directory, UUID structureId) {
        try {
            Files.deleteIfExists(fileOf(directory, structureId));
        } catch (IOException failed) {
            RCConfig.LOGGER.warn("[redstonecircuit] could not remove the release journal for {}; "
                    + "it will be resumed (again) at the next start, which writes the same blocks",
                    structureId, failed);
        }
    }

    /** Every journal in the directory; unreadable files are left alone. */
    public static List<Entry> readFrom(Path directory) {
        // A world that never journaled a release has no folder yet. That means there is nothing to
        // resume; it is not a failure.
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        List<Entry> entries = new ArrayList<>();
        try (Stream<Path> files = Files.list(directory)) {
            // Only regular files ending in .nbt are read, so stray files and subfolders are
            // skipped. One bad file does not stop the others.
            for (Path file : files.filter(ReleaseJournal::isJournal).toList()) {
                Entry entry = readOne(file);
                if (entry != null) {
                    entries.add(entry);
                }
            }
        } catch (IOException failed) {
            RCConfig.LOGGER.warn("[redstonecircuit] could not read the release journals in {}", directory, failed);
        }
        return entries;
    }

    private static boolean isJournal(Path file) {
        return Files.isRegularFile(file) && file.getFileName().toString().endsWith(SUFFIX);
    }

    @Nullable
    private static Entry readOne(Path file) {
        try {
            // RuntimeException is caught as well, so a malformed tag fails only this file. The
            // file stays on disk and is tried again at every start.
            return load(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
        } catch (IOException | RuntimeException unreadable) {
            // Never delete what could not even be understood.
            RCConfig.LOGGER.warn("[redstonecircuit] could not read the release journal {}; leaving it alone",
                    file, unreadable);
            return null;
        }
    }

    static CompoundTag save(Entry entry) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("structure", entry.structureId());
        tag.putString("name", entry.name());
        tag.putString("dimension", entry.dimension().location().toString());
        // An origin that fails to encode is left out of the tag. load then rejects the whole
        // entry, so that journal is never resumed.
        BlockPos.CODEC.encodeStart(NbtOps.INSTANCE, entry.origin())
                .result().ifPresent(encoded -> tag.put("origin", encoded));
        return tag;
    }

    @Nullable
    static Entry load(CompoundTag tag) {
        // The id, dimension and origin are all required; if any is absent or unparsable, the
        // result is null and the file is kept. The name is not checked.
        UUID id = tag.hasUUID("structure") ? tag.getUUID("structure") : null;
        String dimensionText = tag.getString("dimension");
        net.minecraft.resources.ResourceLocation dimension = dimensionText.isEmpty()
                ? null : net.minecraft.resources.ResourceLocation.tryParse(dimensionText);
        BlockPos origin = tag.contains("origin")
                ? BlockPos.CODEC.parse(NbtOps.INSTANCE, tag.get("origin")).result().orElse(null) : null;
        if (id == null || dimension == null || origin == null) {
            return null;
        }
        return new Entry(id, tag.getString("name"),
                ResourceKey.create(Registries.DIMENSION, dimension), origin);
    }

    public static void write(net.minecraft.server.MinecraftServer server, Entry entry) {
        writeTo(directory(server), entry);
    }

    public static void remove(net.minecraft.server.MinecraftServer server, UUID structureId) {
        removeFrom(directory(server), structureId);
    }

    /**
     * Resume every release a previous run left unfinished, through the same
     * {@link StructureRelease#start start} entry point an operator uses, so a
     * resume is tested against the world as it stands now. An unknown level
     * or a refusal is logged and the journal file kept; a missing payload
     * drops the journal, because there is nothing left that could resume it.
     * Returns how many releases were resumed.
     */
    public static int recover(net.minecraft.server.MinecraftServer server) {
        int resumed = 0;
        for (Entry entry : readFrom(directory(server))) {
            // A missing level keeps the journal, since that level may exist at a later start. A
            // missing payload, below, drops the journal instead.
            ServerLevel level = server.getLevel(entry.dimension());
            if (level == null) {
                RCConfig.LOGGER.warn("[redstonecircuit] a release of {} at {} was interrupted, but this "
                        + "server has no level {}; leaving the journal",
                        entry.name(), entry.origin().toShortString(), entry.dimension().location());
                continue;
            }
            StructurePayload payload = StructureWorldStore.of(server, RCConfig.structurePayloadLimits())
                    .loadOrNull(entry.structureId());
            if (payload == null) {
                RCConfig.LOGGER.warn("[redstonecircuit] a release of {} at {} was interrupted, and its "
                        + "structure file ({}) is gone; forgetting it",
                        entry.name(), entry.origin().toShortString(), entry.structureId());
                remove(server, entry.structureId());
                continue;
            }
            // The resume passes the same checks as an operator release. A refusal keeps the file,
            // so the release is retried at each start until it starts or its payload is gone.
            StructureRelease.Result result = StructureRelease.start(level, payload, entry.origin(), true,
                    RCConfig.structureReleaseOptions());
            if (!result.started()) {
                RCConfig.LOGGER.warn("[redstonecircuit] could not resume the interrupted release of {} at "
                        + "{}: {}", entry.name(), entry.origin().toShortString(), result.refusal());
                continue;
            }
            resumed++;
            // The count is the full box volume from the header. For example, a 4 x 3 x 5 structure
            // reports 60.
            RCConfig.LOGGER.info("[redstonecircuit] resuming the release of {} at {} that a previous run "
                    + "left unfinished ({} block(s))",
                    entry.name(), entry.origin().toShortString(),
                    payload.header().size().getX() * payload.header().size().getY() * payload.header().size().getZ());
        }
        return resumed;
    }

    private ReleaseJournal() {}
}
