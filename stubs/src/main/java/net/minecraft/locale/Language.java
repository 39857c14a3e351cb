// Stand-in for Minecraft's net.minecraft.locale.Language (plain replacement: only what redstonecircuit calls).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * The en_us translation table: every {@code assets/<namespace>/lang/en_us.json} found on the class path
 * (directories and jars), read once on first use.
 */
public final class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static volatile Language instance;
    private final Map<String, String> table;

    private Language(Map<String, String> table) { this.table = table; }

    /**
     * Always one table, built once from every namespace on the class path; the game's default
     * language reads only its own en_us file, and a client replaces the instance with its selected
     * language.
     */
    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(load());
                current = instance;
            }
        }
        return current;
    }

    public String getOrDefault(String key) { return table.getOrDefault(key, key); }

    public boolean has(String key) { return table.containsKey(key); }

    private static Map<String, String> load() {
        Map<String, String> table = new HashMap<>();
        Map<String, Boolean> seen = new HashMap<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) scanRoot(new File(entry), table, seen);
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = Language.class.getClassLoader();
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    scanRoot(Paths.get(url.toURI()).getParent().toFile(), table, seen);
                } else if ("jar".equals(url.getProtocol())
                        && url.openConnection() instanceof JarURLConnection jar) {
                    scanRoot(new File(jar.getJarFileURL().toURI()), table, seen);
                }
            }
        } catch (Exception unreadable) {
            System.err.println("[Language] could not list class path assets: " + unreadable);
        }
        return table;
    }

    private static void scanRoot(File root, Map<String, String> table, Map<String, Boolean> seen) {
        String id = root.getAbsolutePath();
        if (seen.putIfAbsent(id, true) != null || !root.exists()) return;
        try {
            if (root.isDirectory()) {
                File[] namespaces = new File(root, "assets").listFiles(File::isDirectory);
                if (namespaces == null) return;
                for (File namespace : namespaces) {
                    Path file = namespace.toPath().resolve("lang").resolve("en_us.json");
                    if (Files.isRegularFile(file)) {
                        try (InputStream in = Files.newInputStream(file)) {
                            read(in, table);
                        }
                    }
                }
            } else if (root.getName().endsWith(".jar")) {
                try (JarFile jar = new JarFile(root)) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        if (LANG_FILE.matcher(entry.getName()).matches()) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                read(in, table);
                            }
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException unreadable) {
            System.err.println("[Language] skipped " + root + ": " + unreadable);
        }
    }

    private static void read(InputStream in, Map<String, String> table) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                // Stored as written; the game also rewrites numeric format codes such as %d and
                // %.2f to %s when reading.
                table.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
    }
}
