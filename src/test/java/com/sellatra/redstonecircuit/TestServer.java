package com.sellatra.redstonecircuit;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.standin.Host;

/** Starts the program as the launcher does (with the client side, as single player), in one game folder under target/, with a fresh or a kept world. */
public final class TestServer {
    /**
     * -Dtest.gameDir moves the game folder; by default it is target/test-game under the working
     * directory.
     */
    public static final Path GAME_DIR = Path.of(System.getProperty("test.gameDir", "target/test-game"));

    private TestServer() {}

    /**
     * A server on a new, empty world; the first start in a JVM also gets a fresh config file. {@code hostMods}
     * (e.g. "sable", "create") are reported loaded; they hold from the first start in a JVM, and each test class
     * runs in a JVM of its own.
     */
    public static Host fresh(String... hostMods) {
        // While Host.mods() is empty, the whole folder goes, config included; after that only the
        // world goes, so later fresh starts keep the config.
        delete(Host.mods().isEmpty() ? GAME_DIR : GAME_DIR.resolve("world"));
        return Host.start(GAME_DIR, List.of(hostMods), Dist.CLIENT);
    }

    /** A server on the world the last one saved. */
    public static Host restart() {
        // Nothing is deleted and no mods are passed; the mods given at the first start still hold.
        return Host.start(GAME_DIR, List.of(), Dist.CLIENT);
    }

    private static void delete(Path folder) {
        if (!Files.exists(folder)) {
            return;
        }
        try (Stream<Path> files = Files.walk(folder)) {
            // Reverse order deletes files before their folders, since Files.delete fails on a
            // folder that is not empty.
            for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(file);
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
