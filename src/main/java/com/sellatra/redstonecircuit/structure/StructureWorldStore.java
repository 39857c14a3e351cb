package com.sellatra.redstonecircuit.structure;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * The on-disk store of captured structures, under the world's
 * {@code <world>/redstonecircuit/structures/} directory.
 *
 * <p>It resolves a structure's file name from its UUID and does nothing more
 * clever than that.
 *
 * <p>Writes go to a temporary sibling file first, which is then moved over the
 * real name, atomically where the file system allows it.
 */
public final class StructureWorldStore {

	/** The directory everything of ours lives under, inside the world folder. */
	public static final String DIRECTORY = "redstonecircuit";
	/** The directory captured structures are stored in, inside {@link #DIRECTORY}. */
	public static final String STRUCTURES = "structures";
	/** The directory export operations write loose {@code .nbt} files into. */
	public static final String EXPORT = "export";
	/** The extension every structure file carries. */
	private static final String SUFFIX = ".nbt";

	private final Path root;
	private final Path structures;
	private final Path exports;
	private final PayloadLimits limits;

	/**
	 * Headers of the stored structures, filled by the first scan and kept
	 * current by add and delete.
	 */
	private final Map<UUID, PayloadHeader> known = new HashMap<>();
	/**
	 * The header cache is filled once, on first use; after that only add and delete keep it in
	 * step, so files placed in the directory by other means are not seen until a new store is
	 * made.
	 */
	private boolean scanned;
	private int unreadable;

	public StructureWorldStore(Path worldRoot, PayloadLimits limits) {
		this.root = worldRoot;
		this.structures = worldRoot.resolve(DIRECTORY).resolve(STRUCTURES);
		this.exports = worldRoot.resolve(DIRECTORY).resolve(EXPORT);
		this.limits = limits;
	}

	/** The store under the server's world folder. */
	public static StructureWorldStore of(MinecraftServer server, PayloadLimits limits) {
		return new StructureWorldStore(server.getWorldPath(LevelResource.ROOT), limits);
	}

	public Path structuresDirectory() {
		return structures;
	}

	public Path exportsDirectory() {
		return exports;
	}

	/** The file a given structure is stored in, whether or not it exists yet. */
	public Path fileOf(UUID id) {
		// The name is the lower-case UUID plus ".nbt", which the scan turns back into an id with
		// UUID.fromString.
		return structures.resolve(id.toString().toLowerCase(Locale.ROOT) + SUFFIX);
	}

	/**
	 * Writes a payload into the store under its own UUID, overwriting whatever
	 * was there before.
	 *
	 * @throws IOException if the directory cannot be made, the payload cannot be
	 *     written, or the finished file cannot be put in place.
	 */
	public void add(StructurePayload payload) throws IOException {
		UUID id = payload.header().uuid();
		Files.createDirectories(structures);

		Path target = fileOf(id);
		// The temporary name ends in ".nbt.tmp", so the scan's ".nbt" filter skips leftovers from
		// an interrupted write.
		Path temporary = target.resolveSibling(target.getFileName() + ".tmp");

		payload.writeTo(temporary);
		moveIntoPlace(temporary, target);
		// Before the first scan the map is not consulted, and the scan will read this file from
		// disk anyway.
		if (scanned) {
			known.put(id, payload.header());
		}
	}

	/** Atomic where the file system allows it, a plain overwrite otherwise. */
	private static void moveIntoPlace(Path temporary, Path target) throws IOException {
		try {
			Files.move(temporary, target,
					StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException atomicUnsupported) {
			Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Reads a stored structure back under the configured limits.
	 *
	 * @throws IOException if the file is missing or cannot be read.
	 */
	public StructurePayload load(UUID id) throws IOException {
		return StructurePayload.readFrom(fileOf(id), limits);
	}

	/** {@link #load(UUID)} that answers "broken or missing" with null. */
	@Nullable
	public StructurePayload loadOrNull(UUID id) {
		try {
			return load(id);
		} catch (IOException missingOrBroken) {
			return null;
		}
	}

	/** Whether a structure file exists under this id at all. */
	public boolean contains(UUID id) {
		return Files.isRegularFile(fileOf(id));
	}

	/**
	 * Removes a structure file.
	 *
	 * @return {@code true} if there was a file to remove.
	 */
	public boolean delete(UUID id) throws IOException {
		known.remove(id);
		return Files.deleteIfExists(fileOf(id));
	}

	/**
	 * Headers of every structure currently in the store.
	 *
	 * <p>Files whose names are not valid UUIDs, or that cannot be read, are
	 * skipped and counted in {@link #unreadable()}.
	 */
	public Collection<PayloadHeader> headers() {
		scan();
		// An unmodifiable snapshot, so later add or delete calls do not change what the caller
		// holds.
		return List.copyOf(known.values());
	}

	/** How many files in the store directory could neither be named nor read. */
	public int unreadable() {
		scan();
		return unreadable;
	}

	private void scan() {
		if (scanned) {
			return;
		}
		// Set before listing, so a scan that fails is not retried and its counts stand.
		scanned = true;
		known.clear();
		unreadable = 0;
		if (!Files.isDirectory(structures)) {
			return;
		}
		List<Path> files = new ArrayList<>();
		try (Stream<Path> entries = Files.list(structures)) {
			entries.filter(path -> path.getFileName().toString().endsWith(SUFFIX)).forEach(files::add);
		} catch (IOException unreadableDirectory) {
			// An unlistable directory counts as a single unreadable entry.
			unreadable++;
			return;
		}
		for (Path file : files) {
			String name = file.getFileName().toString();
			UUID id;
			try {
				// Strips ".nbt"; for example "backup.nbt" gives "backup", which is not a UUID and
				// is counted as unreadable.
				id = UUID.fromString(name.substring(0, name.length() - SUFFIX.length()));
			} catch (IllegalArgumentException notOurs) {
				unreadable++;
				continue;
			}
			try {
				known.put(id, StructurePayload.readFrom(file, limits).header());
			} catch (IOException broken) {
				unreadable++;
			}
		}
	}

	/**
	 * Copies a stored structure out to {@code <world>/redstonecircuit/export/},
	 * under a file-system-safe form of its name, with a numbered suffix added
	 * when that file already exists.
	 *
	 * @return the file that was written.
	 * @throws IOException if the structure cannot be read or the file cannot be written.
	 */
	public Path exportTo(UUID id) throws IOException {
		StructurePayload payload = load(id);
		Files.createDirectories(exports);
		Path target = exports.resolve(fileNameFor(payload.header().name(), id));
		// Numbering starts at 2: "Adder.nbt", then "Adder (2).nbt", then "Adder (3).nbt".
		for (int suffix = 2; Files.exists(target); suffix++) {
			target = exports.resolve(fileNameFor(payload.header().name(), id, suffix));
		}
		payload.writeTo(target);
		return target;
	}

	/**
	 * Imports an exported file into the store: reads it under the configured
	 * limits, assigns a fresh UUID, and writes it under that.
	 *
	 * @return the id the structure is stored under now.
	 * @throws IOException if the file cannot be read or the structure cannot be stored.
	 */
	public UUID importFrom(Path source) throws IOException {
		StructurePayload payload = StructurePayload.readFrom(source, limits);
		// A fresh id means importing the same file twice gives two separate entries.
		UUID fresh = UUID.randomUUID();
		PayloadHeader header = new PayloadHeader(payload.header().formatVersion(), fresh, payload.header().name(), payload.header().size(), payload.header().relativeOrigin(),
				payload.header().nestingDepth(), payload.header().ioMode(), payload.header().byCut());
		StructurePayload renamed = new StructurePayload(header, payload.faces(), payload.manual(), payload.output(), payload.palette(), payload.indices(), payload.contextShell(), payload.slotData(),
				payload.settingData(), payload.syncTorchData(), payload.blockEntities(), 0);
		add(renamed.withHash(renamed.computeHash()));
		return fresh;
	}

	/** A file name from the structure's own name, safe for any file system. */
	private static String fileNameFor(String name, UUID id) {
		return fileNameFor(name, id, 0);
	}

	private static String fileNameFor(String name, UUID id, int suffix) {
		StringBuilder safe = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Everything but letters, digits, '-', '_' and '.' becomes '_', so "My Adder/v2" gives
			// "My_Adder_v2".
			safe.append(Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' ? c : '_');
		}
		String cleaned = safe.toString().trim();
		// An empty name would give just ".nbt", and "." or ".." would point at the export
		// directory or its parent, so these fall back to the UUID.
		if (cleaned.isEmpty() || cleaned.equals(".") || cleaned.equals("..")) {
			cleaned = id.toString();
		}
		// Suffix 0 means the name carries no number.
		return suffix == 0 ? cleaned + SUFFIX : cleaned + " (" + suffix + ")" + SUFFIX;
	}

	public Path root() {
		return root;
	}
}
