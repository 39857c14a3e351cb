// Stand-in for Minecraft's LootTable, only as far as block loot goes: each pool drops its first item entry once.
// The host reads the tables from the mods' data (data/<ns>/loot_table/...json) into byId().
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class LootTable {
    private static final Map<ResourceLocation, LootTable> BY_ID = new HashMap<>();
    private final List<Item> pools;

    public LootTable(List<Item> pools) {
        this.pools = List.copyOf(pools);
    }

    /** The loaded tables, by id (e.g. redstonecircuit:blocks/clock). */
    public static Map<ResourceLocation, LootTable> byId() {
        return BY_ID;
    }

    public List<ItemStack> getRandomItems(LootParams.Builder params) {
        List<ItemStack> drops = new ArrayList<>();
        for (Item item : pools) {
            drops.add(new ItemStack(item));
        }
        return drops;
    }
}
