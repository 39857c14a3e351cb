package com.sellatra.redstonecircuit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

/**
 * Mirrors the release flag written by the build into
 * {@code /redstonecircuit-build.properties}, read once at class load.
 */
public final class BuildFlags {
    private static final String RESOURCE = "/redstonecircuit-build.properties";
    /**
     * The marker is read once at class initialization. A changed marker only takes effect in a new
     * JVM.
     */
    private static final boolean RELEASE = readRelease();

    private BuildFlags() {}

    /** True only when the marker resource says this is a release build. */
    public static boolean release() {
        return RELEASE;
    }

    /**
     * The default for the runtime debug switch: on for a normal (development)
     * build, off for a release jar.
     */
    public static boolean defaultDebugLog() {
        return !RELEASE;
    }

    /** Pure parse of the marker properties content; null (absent resource) → false. */
    static boolean releaseFrom(@Nullable java.util.Properties marker) {
        // A missing "release" key reads as "false". parseBoolean accepts only "true" in any case,
        // and every other value means non-release.
        return marker != null
                && Boolean.parseBoolean(marker.getProperty("release", "false"));
    }

    private static boolean readRelease() {
        // The leading slash makes the path start at the classpath root, not at this class's
        // package.
        try (InputStream in = BuildFlags.class.getResourceAsStream(RESOURCE)) {
            if (in == null) return false; // marker absent → not a release
            java.util.Properties marker = new java.util.Properties();
            marker.load(in);
            return releaseFrom(marker);
        } catch (IOException | RuntimeException | LinkageError ignored) {
            // An unreadable marker falls back to the non-release default.
            return false;
        }
    }
}
