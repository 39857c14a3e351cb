/*
 * Keeps a JSON object of settings that mirrors one file on disk. load builds the defaults, reads
 * the file, and adds any missing default keys before saving. The getters go through read, which
 * replaces a missing, null or mistyped entry with its fallback and writes the file at once. put
 * also rewrites the whole file right away. Write errors are swallowed in save, so the values in
 * memory remain the source of truth.
 */
package com.sellatra.redstonecircuit.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class JsonConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path path;
    private final JsonObject values;

    private JsonConfig(Path path, JsonObject values) {
        this.path = path;
        this.values = values;
    }

    public static JsonConfig load(Path path, Map<String, Object> defaults) {
        JsonObject defaultObject = new JsonObject();
        // The TreeMap sorts the defaults by key, so newly added keys enter the JSON object in
        // alphabetical order.
        for (Map.Entry<String, Object> entry : new TreeMap<>(defaults).entrySet()) {
            defaultObject.add(entry.getKey(), toJson(entry.getValue()));
        }

        JsonObject loaded = null;
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                JsonElement element = JsonParser.parseReader(reader);
                // A top-level value that parses but is not an object, such as an array, is treated
                // the same as a parse failure.
                if (element.isJsonObject()) {
                    loaded = element.getAsJsonObject();
                }
            } catch (IOException | RuntimeException exception) {
                loaded = null;
            }

            if (loaded == null) {
                try {
                    // The unreadable file is renamed to its name plus ".bak", overwriting any
                    // older backup, so the save below starts a fresh file.
                    Files.move(path, path.resolveSibling(path.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ignored) {
                    // The config can still be rewritten as a fresh file.
                }
            }
        }

        JsonConfig config = new JsonConfig(path, loaded != null ? loaded : new JsonObject());
        for (Map.Entry<String, JsonElement> entry : defaultObject.entrySet()) {
            // putIfAbsent keeps the user's values and only fills in absent keys. A present key of
            // the wrong type is left as is until read replaces it.
            config.values.asMap().putIfAbsent(entry.getKey(), entry.getValue());
        }
        // Saving here writes any newly added defaults to disk even when nothing else changes.
        config.save();
        return config;
    }

    public int getInt(String key, int fallback) {
        // Any JSON number passes the kind check, so a stored 2.7 is returned as 2.
        return read(key, fallback).getAsInt();
    }

    public float getFloat(String key, float fallback) {
        return read(key, fallback).getAsFloat();
    }

    public boolean getBoolean(String key, boolean fallback) {
        return read(key, fallback).getAsBoolean();
    }

    public String getString(String key, String fallback) {
        return read(key, fallback).getAsString();
    }

    public List<String> getStringList(String key, List<String> fallback) {
        JsonElement element = read(key, fallback);
        List<String> values = new ArrayList<>();
        // The result is empty unless the stored element is an array. Null entries are skipped, and
        // other primitives are turned into their string form.
        if (element.isJsonArray()) {
            for (JsonElement value : element.getAsJsonArray()) {
                if (value != null && !value.isJsonNull()) {
                    values.add(value.getAsString());
                }
            }
        }
        // Callers get an unmodifiable list.
        return List.copyOf(values);
    }

    public void put(String key, Object value) {
        // A null key or value is ignored without any error.
        if (key == null || value == null) {
            return;
        }
        values.add(key, toJson(value));
        save();
    }

    public Path path() {
        return path;
    }

    public void save() {
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(values, writer);
            }
        } catch (IOException | RuntimeException ignored) {
            // Write failures are ignored; the in-memory values stay usable.
        }
    }

    private JsonElement read(String key, Object fallback) {
        JsonElement value = values.get(key);
        // For example, if "radius" is stored as the string "5" and the fallback is 3, the number 3
        // replaces it and the file is rewritten.
        if (value == null || value.isJsonNull() || !isSameKind(value, fallback)) {
            value = toJson(fallback);
            values.add(key, value);
            save();
        }
        return value;
    }

    private static boolean isSameKind(JsonElement value, Object fallback) {
        if (fallback instanceof Number) {
            return value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber();
        }
        if (fallback instanceof Boolean) {
            return value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean();
        }
        if (fallback instanceof Collection<?>) {
            return value.isJsonArray();
        }
        return value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
    }

    private static JsonElement toJson(Object value) {
        if (value instanceof Number number) {
            return new JsonPrimitive(number);
        }
        if (value instanceof Boolean bool) {
            return new JsonPrimitive(bool);
        }
        if (value instanceof Collection<?> collection) {
            JsonArray array = new JsonArray();
            for (Object entry : collection) {
                // Every element is stored as text, so a list of integers reads back as strings.
                array.add(String.valueOf(entry));
            }
            return array;
        }
        // Any other type, such as an enum, is stored as its String.valueOf text.
        return new JsonPrimitive(String.valueOf(value));
    }
}
