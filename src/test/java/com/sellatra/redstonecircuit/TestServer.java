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
final class TestServer {
    static final Path GAME_DIR = Path.of("target", "test-game");

    private TestServer() {}

    /** A server on a new, empty world. */
    static Host fresh() {
        deleteWorld();
        return Host.start(GAME_DIR, List.of(), Dist.CLIENT);
    }

    /** A server on the world the last one saved. */
    static Host restart() {
        return Host.start(GAME_DIR, List.of(), Dist.CLIENT);
    }

    private static void deleteWorld() {
        Path world = GAME_DIR.resolve("world");
        if (!Files.exists(world)) {
            return;
        }
        try (Stream<Path> files = Files.walk(world)) {
            for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(file);
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
