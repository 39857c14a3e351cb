// Part of the stand-in host: reads the mods' data as a server's data packs would — block tags, block loot tables
// and recipes (decoded by each recipe type's registered serializer).
package net.neoforged.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootTable;

final class DataLoader {
    private static final Pattern FILE = Pattern.compile("data/([^/]+)/(tags/block|loot_table|recipe)/(.+)\\.json");
    private static final List<RecipeHolder<?>> RECIPES = new ArrayList<>();

    private DataLoader() {}

    /** Loads every tag, loot table and recipe; recipes are then handed to each server. */
    static void load() {
        Map<Block, Set<TagKey<Block>>> tags = new HashMap<>();
        for (Map.Entry<String, URL> file : ModDiscovery.dataFiles().entrySet()) {
            Matcher matcher = FILE.matcher(file.getKey());
            if (!matcher.matches()) {
                continue;
            }
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(matcher.group(1), matcher.group(3));
            JsonObject json = read(file.getValue());
            switch (matcher.group(2)) {
                case "tags/block" -> {
                    TagKey<Block> tag = TagKey.create(Registries.BLOCK, id);
                    // Each value is read as a plain block id. A game's tag loader also accepts "#"
                    // references to other tags and object entries with "id" and "required", and
                    // honours "replace". A "#" entry makes ResourceLocation.parse throw here.
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(value.getAsString()));
                        tags.computeIfAbsent(block, b -> new HashSet<>()).add(tag);
                    }
                }
                case "loot_table" -> LootTable.byId().put(id, lootTable(json));
                default -> RECIPES.add(recipe(id, json));
            }
        }
        tags.forEach((block, blockTags) -> {
            Holder.Reference<Block> holder = block.builtInRegistryHolder();
            Set<TagKey<Block>> all = new HashSet<>(blockTags);
            holder.tags().forEach(all::add);
            holder.bindTags(all);
        });
    }

    static List<RecipeHolder<?>> recipes() {
        return RECIPES;
    }

    /** Each pool drops its first item entry. */
    private static LootTable lootTable(JsonObject json) {
        List<Item> pools = new ArrayList<>();
        for (JsonElement pool : json.getAsJsonArray("pools")) {
            for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                JsonObject object = entry.getAsJsonObject();
                // Rolls, conditions, functions and weights are ignored, and entries of other
                // types, such as tags or nested tables, are skipped, unlike a game's loot tables.
                if (object.get("type").getAsString().equals("minecraft:item")) {
                    pools.add(BuiltInRegistries.ITEM.get(ResourceLocation.parse(object.get("name").getAsString())));
                    break;
                }
            }
        }
        return new LootTable(pools);
    }

    private static RecipeHolder<?> recipe(ResourceLocation id, JsonObject json) {
        ResourceLocation type = ResourceLocation.parse(json.get("type").getAsString());
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(type);
        if (serializer == null) {
            throw new IllegalStateException("recipe " + id + " has an unknown type " + type);
        }
        Map<String, Tag> fields = new LinkedHashMap<>();
        json.entrySet().forEach(field -> fields.put(field.getKey(), tag(field.getValue())));
        Recipe<?> recipe = serializer.codec().decode(NbtOps.INSTANCE, fields).result()
                .orElseThrow(() -> new IllegalStateException("recipe " + id + " could not be read"));
        return new RecipeHolder<>(id, recipe);
    }

    private static Tag tag(JsonElement json) {
        if (json instanceof JsonArray array) {
            ListTag list = new ListTag();
            array.forEach(element -> list.add(tag(element)));
            return list;
        }
        if (json instanceof JsonObject object) {
            net.minecraft.nbt.CompoundTag compound = new net.minecraft.nbt.CompoundTag();
            object.entrySet().forEach(field -> compound.put(field.getKey(), tag(field.getValue())));
            return compound;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return ByteTag.valueOf(primitive.getAsBoolean());
        }
        if (primitive.isNumber()) {
            double number = primitive.getAsDouble();
            // Whole numbers become IntTag, so a field written 1.0 reaches the codec as an int; a
            // game decodes recipe JSON through JsonOps instead.
            return number == Math.rint(number) ? IntTag.valueOf((int) number) : DoubleTag.valueOf(number);
        }
        return StringTag.valueOf(primitive.getAsString());
    }

    private static JsonObject read(URL url) {
        try (InputStream in = url.openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
