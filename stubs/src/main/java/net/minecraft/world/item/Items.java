// Stand-in for Minecraft's net.minecraft.world.item.Items (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

// The vanilla items redstonecircuit names, under "minecraft:" ids; each named block gets its BlockItem.
public final class Items {
    private Items() {}

    public static final Item AIR = block("air", Blocks.AIR);
    public static final Item STONE = block("stone", Blocks.STONE);
    public static final Item BEDROCK = block("bedrock", Blocks.BEDROCK);
    public static final Item DIRT = block("dirt", Blocks.DIRT);
    public static final Item GLASS = block("glass", Blocks.GLASS);
    public static final Item CRAFTING_TABLE = block("crafting_table", Blocks.CRAFTING_TABLE);
    public static final Item OBSIDIAN = block("obsidian", Blocks.OBSIDIAN);
    public static final Item DIAMOND_BLOCK = block("diamond_block", Blocks.DIAMOND_BLOCK);
    public static final Item GOLD_BLOCK = block("gold_block", Blocks.GOLD_BLOCK);
    public static final Item WHITE_WOOL = block("white_wool", Blocks.WHITE_WOOL);
    public static final Item REDSTONE_BLOCK = block("redstone_block", Blocks.REDSTONE_BLOCK);
    // Dust places the wire block but is named after the item itself, as vanilla's item for it is.
    public static final Item REDSTONE = register("redstone", new BlockItem(Blocks.REDSTONE_WIRE, new Item.Properties()) {
        @Override public String getDescriptionId() { return getOrCreateDescriptionId(); }
    });
    /**
     * Both torches are plain BlockItems of the standing block here; Minecraft's torch items place
     * the wall form when used on a block's side.
     */
    public static final Item REDSTONE_TORCH = block("redstone_torch", Blocks.REDSTONE_TORCH);
    public static final Item TORCH = block("torch", Blocks.TORCH);
    public static final Item REPEATER = block("repeater", Blocks.REPEATER);
    public static final Item COMPARATOR = block("comparator", Blocks.COMPARATOR);
    public static final Item LEVER = block("lever", Blocks.LEVER);
    public static final Item STONE_BUTTON = block("stone_button", Blocks.STONE_BUTTON);
    public static final Item STONE_PRESSURE_PLATE = block("stone_pressure_plate", Blocks.STONE_PRESSURE_PLATE);
    public static final Item OAK_PRESSURE_PLATE = block("oak_pressure_plate", Blocks.OAK_PRESSURE_PLATE);
    public static final Item LIGHT_WEIGHTED_PRESSURE_PLATE = block("light_weighted_pressure_plate", Blocks.LIGHT_WEIGHTED_PRESSURE_PLATE);
    public static final Item HEAVY_WEIGHTED_PRESSURE_PLATE = block("heavy_weighted_pressure_plate", Blocks.HEAVY_WEIGHTED_PRESSURE_PLATE);
    public static final Item REDSTONE_LAMP = block("redstone_lamp", Blocks.REDSTONE_LAMP);
    public static final Item OAK_SLAB = block("oak_slab", Blocks.OAK_SLAB);
    public static final Item STONE_SLAB = block("stone_slab", Blocks.STONE_SLAB);
    public static final Item OAK_STAIRS = block("oak_stairs", Blocks.OAK_STAIRS);
    public static final Item PISTON = block("piston", Blocks.PISTON);
    public static final Item STICKY_PISTON = block("sticky_piston", Blocks.STICKY_PISTON);
    public static final Item CHEST = block("chest", Blocks.CHEST);
    public static final Item HOPPER = block("hopper", Blocks.HOPPER);
    public static final Item TARGET = block("target", Blocks.TARGET);
    public static final Item SCULK_SENSOR = block("sculk_sensor", Blocks.SCULK_SENSOR);
    public static final Item CALIBRATED_SCULK_SENSOR = block("calibrated_sculk_sensor", Blocks.CALIBRATED_SCULK_SENSOR);
    public static final Item TRIPWIRE_HOOK = block("tripwire_hook", Blocks.TRIPWIRE_HOOK);
    public static final Item DETECTOR_RAIL = block("detector_rail", Blocks.DETECTOR_RAIL);
    public static final Item LIGHTNING_ROD = block("lightning_rod", Blocks.LIGHTNING_ROD);
    /**
     * A plain BlockItem here; Minecraft's is a GameMasterBlockItem, whose placing needs a player
     * allowed to use game-master blocks.
     */
    public static final Item STRUCTURE_BLOCK = block("structure_block", Blocks.STRUCTURE_BLOCK);

    /**
     * A plain Item here, not Minecraft's ArrowItem.
     */
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new DiggerItem(Tiers.WOOD, BlockTags.MINEABLE_WITH_PICKAXE, new Item.Properties().durability(59)));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new DiggerItem(Tiers.DIAMOND, BlockTags.MINEABLE_WITH_PICKAXE, new Item.Properties().durability(1561)));
    /**
     * A DiggerItem here rather than Minecraft's ShovelItem, which turns grass into a path when
     * used on it.
     */
    public static final Item WOODEN_SHOVEL = register("wooden_shovel", new DiggerItem(Tiers.WOOD, BlockTags.MINEABLE_WITH_SHOVEL, new Item.Properties().durability(59)));
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", new DiggerItem(Tiers.DIAMOND, BlockTags.MINEABLE_WITH_SHOVEL, new Item.Properties().durability(1561)));
    public static final Item CHAINMAIL_HELMET = register("chainmail_helmet", new ArmorItem(ArmorItem.Type.HELMET, new Item.Properties().durability(165)));
    public static final Item IRON_HELMET = register("iron_helmet", new ArmorItem(ArmorItem.Type.HELMET, new Item.Properties().durability(165)));
    public static final Item GOLDEN_HELMET = register("golden_helmet", new ArmorItem(ArmorItem.Type.HELMET, new Item.Properties().durability(77)));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", new ArmorItem(ArmorItem.Type.HELMET, new Item.Properties().durability(363)));
    /**
     * Not fire resistant here, unlike Minecraft's netherite helmet.
     */
    public static final Item NETHERITE_HELMET = register("netherite_helmet", new ArmorItem(ArmorItem.Type.HELMET, new Item.Properties().durability(407)));

    static {
        // The wall torch gives the same item as the standing one.
        Item.BY_BLOCK.put(Blocks.REDSTONE_WALL_TORCH, REDSTONE_TORCH);
    }

    private static Item block(String name, Block block) { return register(name, new BlockItem(block, new Item.Properties())); }
    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
