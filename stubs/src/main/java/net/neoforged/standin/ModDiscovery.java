// Part of the stand-in host: finds the mods on the classpath as NeoForge's loader does — each classpath root with a
// META-INF/neoforge.mods.toml — and, by reading class files without loading them, their @Mod and
// @EventBusSubscriber classes (and every class annotation, as NeoForge's scan data holds them).
package net.neoforged.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

final class ModDiscovery {
    private static final String TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern DIMENSION = Pattern.compile("data/([a-z0-9_.-]+)/dimension/([a-z0-9_./-]+)\\.json");
    private static final Pattern DISPLAY_NAME = Pattern.compile("displayName\\s*=\\s*\"([^\"]+)\"");

    /** A mod found on the classpath. */
    record FoundMod(String modId, String displayName, List<String> modClasses, List<String> subscribers) {}

    /** The scan data of the mods found: the classes carrying each class annotation, by annotation descriptor. */
    private static final Map<String, List<String>> ANNOTATED = new TreeMap<>();

    /** The mods' classes that carry the annotation, as found by {@link #discover()}. */
    static List<String> annotatedWith(Class<?> annotation) {
        return ANNOTATED.getOrDefault("L" + annotation.getName().replace('.', '/') + ";", List.of());
    }

    private ModDiscovery() {}

    /** Every file under data/ in the mods' classpath roots, by its path there (e.g. data/ns/recipe/x.json). */
    static Map<String, URL> dataFiles() {
        Map<String, URL> data = new TreeMap<>();
        try {
            Enumeration<URL> tomls = ClassLoader.getSystemClassLoader().getResources(TOML);
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                URL root = root(toml);
                for (String file : files(toml)) {
                    if (file.startsWith("data/") && !file.endsWith("/")) {
                        data.put(file, new URL(root, file));
                    }
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return data;
    }

    /** The dimensions that the mods' data declares: every data/<namespace>/dimension/<path>.json. */
    static List<ResourceLocation> dimensions() {
        List<ResourceLocation> dimensions = new ArrayList<>();
        try {
            Enumeration<URL> tomls = ClassLoader.getSystemClassLoader().getResources(TOML);
            while (tomls.hasMoreElements()) {
                for (String file : files(tomls.nextElement())) {
                    Matcher matcher = DIMENSION.matcher(file);
                    if (matcher.matches()) {
                        dimensions.add(ResourceLocation.fromNamespaceAndPath(matcher.group(1), matcher.group(2)));
                    }
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return dimensions;
    }

    static List<FoundMod> discover() {
        List<FoundMod> mods = new ArrayList<>();
        try {
            Enumeration<URL> tomls = ClassLoader.getSystemClassLoader().getResources(TOML);
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                String text;
                try (InputStream in = toml.openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                // Only the first modId in the file is read, so a toml that declares several
                // [[mods]] entries yields one mod here, whereas NeoForge loads each entry.
                Matcher id = MOD_ID.matcher(text);
                if (!id.find()) {
                    continue;
                }
                // The first displayName anywhere in the file is taken, whichever [[mods]] entry it
                // belongs to; when there is none, the mod id is used as the name.
                Matcher name = DISPLAY_NAME.matcher(text);
                List<String> modClasses = new ArrayList<>();
                List<String> subscribers = new ArrayList<>();
                URL root = root(toml);
                for (String file : files(toml)) {
                    if (file.endsWith(".class")) {
                        try (InputStream in = new URL(root, file).openStream()) {
                            // Every @Mod class in this classpath root is given to this one mod,
                            // whatever id its annotation names, whereas NeoForge matches each
                            // @Mod's value to a declared mod id.
                            scan(in.readAllBytes(), modClasses, subscribers);
                        }
                    }
                }
                mods.add(new FoundMod(id.group(1), name.find() ? name.group(1) : id.group(1), modClasses, subscribers));
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return mods;
    }

    private static URL root(URL toml) throws IOException {
        String url = toml.toString();
        return new URL(url.substring(0, url.length() - TOML.length()));
    }

    /** The relative path of every file in the classpath root (a folder or a jar) that holds {@code toml}. */
    private static List<String> files(URL toml) throws IOException {
        List<String> files = new ArrayList<>();
        String rootUrl = root(toml).toString();
        try {
            if (rootUrl.startsWith("jar:")) {
                String jarPath = rootUrl.substring("jar:".length(), rootUrl.length() - "!/".length());
                try (JarFile jar = new JarFile(Path.of(new URL(jarPath).toURI()).toFile())) {
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                        files.add(entries.nextElement().getName());
                    }
                }
                return files;
            }
            Path root = Path.of(new URL(rootUrl).toURI());
            try (Stream<Path> walk = Files.walk(root)) {
                walk.filter(Files::isRegularFile)
                        .forEach(file -> files.add(root.relativize(file).toString().replace('\\', '/')));
            }
        } catch (URISyntaxException bad) {
            throw new IOException(bad);
        }
        return files;
    }

    private static void scan(byte[] bytes, List<String> modClasses, List<String> subscribers) {
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            private String name;

            @Override
            public void visit(int version, int access, String name, String signature, String superName,
                    String[] interfaces) {
                this.name = name.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                // Only annotations on classes are recorded here, whereas NeoForge's scan data also
                // holds those on fields and methods.
                ANNOTATED.computeIfAbsent(descriptor, key -> new ArrayList<>()).add(name);
                if (MOD.equals(descriptor)) {
                    modClasses.add(name);
                } else if (SUBSCRIBER.equals(descriptor)) {
                    subscribers.add(name);
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
