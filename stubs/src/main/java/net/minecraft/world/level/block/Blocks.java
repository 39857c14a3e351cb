// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;

// The vanilla blocks redstonecircuit names, registered under "minecraft:" ids. Only the lever and
// the block of redstone act; the rest are plain states (the repeater keeps the diode logic the
// mod's repeaters build on).
public final class Blocks {
    private Blocks() {}

    private static boolean never(BlockState s, net.minecraft.world.level.BlockGetter l, net.minecraft.core.BlockPos p) { return false; }

    public static final Block AIR = register("air", new AirBlock(Properties.of().air().replaceable().noCollission().noLootTable()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops()));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F)));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion().isRedstoneConductor(Blocks::never)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(Properties.of().strength(2.5F).sound(SoundType.WOOD)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().strength(50.0F, 1200.0F).requiresCorrectToolForDrops()));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.METAL)));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.METAL)));
    public static final Block WHITE_WOOL = register("white_wool", new Block(Properties.of().strength(0.8F)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.METAL).isRedstoneConductor(Blocks::never)));
    public static final Block REDSTONE_WIRE = register("redstone_wire", new RedStoneWireBlock(Properties.of().noCollission().instabreak()));
    public static final Block REDSTONE_TORCH = register("redstone_torch", new RedstoneTorchBlock(Properties.of().noCollission().instabreak()));
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", new RedstoneWallTorchBlock(Properties.of().noCollission().instabreak()));
    /**
     * A plain Block here, not Minecraft's TorchBlock, so it has no support check or particles.
     */
    public static final Block TORCH = register("torch", new Block(Properties.of().noCollission().instabreak()));
    public static final Block REPEATER = register("repeater", new RepeaterBlock(Properties.of().instabreak()));
    public static final Block COMPARATOR = register("comparator", new ComparatorBlock(Properties.of().instabreak()));
    public static final Block LEVER = register("lever", new LeverBlock(Properties.of().noCollission().strength(0.5F)));
    public static final Block STONE_BUTTON = register("stone_button", new ButtonBlock(Properties.of().noCollission().strength(0.5F)));
    /**
     * The stone and oak plates are built alike here; Minecraft gives them different block set
     * types, so stone senses only mobs and players while oak senses any entity.
     */
    public static final Block STONE_PRESSURE_PLATE = register("stone_pressure_plate", new PressurePlateBlock(Properties.of().noCollission().strength(0.5F)));
    public static final Block OAK_PRESSURE_PLATE = register("oak_pressure_plate", new PressurePlateBlock(Properties.of().noCollission().strength(0.5F).sound(SoundType.WOOD)));
    /**
     * No maximum weight is given, so both weighted plates act alike; in Minecraft the light plate
     * counts up to 15 entities and the heavy one up to 150.
     */
    public static final Block LIGHT_WEIGHTED_PRESSURE_PLATE = register("light_weighted_pressure_plate", new WeightedPressurePlateBlock(Properties.of().noCollission().strength(0.5F)));
    public static final Block HEAVY_WEIGHTED_PRESSURE_PLATE = register("heavy_weighted_pressure_plate", new WeightedPressurePlateBlock(Properties.of().noCollission().strength(0.5F)));
    public static final Block REDSTONE_LAMP = register("redstone_lamp", new RedstoneLampBlock(Properties.of().strength(0.3F).sound(SoundType.GLASS)));
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD)));
    public static final Block STONE_SLAB = register("stone_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F).requiresCorrectToolForDrops()));
    /**
     * Uses stone as the stair's base state, whereas Minecraft's oak stairs are based on oak
     * planks.
     */
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(STONE.defaultBlockState(), Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD)));
    public static final Block PISTON = register("piston", new PistonBaseBlock(false, Properties.of().strength(1.5F).isRedstoneConductor(Blocks::never)));
    public static final Block STICKY_PISTON = register("sticky_piston", new PistonBaseBlock(true, Properties.of().strength(1.5F).isRedstoneConductor(Blocks::never)));
    public static final Block PISTON_HEAD = register("piston_head", new PistonHeadBlock(Properties.of().strength(1.5F).noLootTable()));
    public static final Block MOVING_PISTON = register("moving_piston", new MovingPistonBlock(Properties.of().strength(-1.0F).noOcclusion().noLootTable()));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().strength(2.5F).sound(SoundType.WOOD)));
    /**
     * This and the blocks down to STRUCTURE_BLOCK are plain Blocks here, with none of the states,
     * block entities or signals their Minecraft classes have.
     */
    public static final Block HOPPER = register("hopper", new Block(Properties.of().strength(3.0F, 4.8F).requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion()));
    public static final Block TARGET = register("target", new Block(Properties.of().strength(0.5F)));
    public static final Block SCULK_SENSOR = register("sculk_sensor", new Block(Properties.of().strength(1.5F).noOcclusion()));
    public static final Block CALIBRATED_SCULK_SENSOR = register("calibrated_sculk_sensor", new Block(Properties.of().strength(1.5F).noOcclusion()));
    public static final Block TRIPWIRE_HOOK = register("tripwire_hook", new Block(Properties.of().noCollission()));
    public static final Block DETECTOR_RAIL = register("detector_rail", new Block(Properties.of().noCollission().strength(0.7F)));
    public static final Block LIGHTNING_ROD = register("lightning_rod", new Block(Properties.of().strength(3.0F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion()));
    public static final Block STRUCTURE_BLOCK = register("structure_block", new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));

    static {
        // Items (and the block entity types that name these blocks) come right after the blocks.
        load("net.minecraft.world.item.Items");
        load("net.minecraft.world.level.block.entity.BlockEntityType");
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
    private static void load(String className) {
        try {
            Class.forName(className, true, Blocks.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
