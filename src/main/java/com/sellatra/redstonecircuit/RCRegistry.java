/*
 * Creates one deferred register per registry kind (blocks, items, block entities, data components,
 * recipe serializers) and declares every entry as a static holder on them. Entries reach the game
 * only after register attaches the five registers to the mod bus; the holders resolve once the
 * registries are filled. Four private factories give the shared block property sets. Static
 * helpers at the end recognise the mod's tools and goggles on stacks, and read or attach the
 * structure data component that structure items carry.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.BlockPlacerBlock;
import com.sellatra.redstonecircuit.block.BlockPlacerBlockEntity;
import com.sellatra.redstonecircuit.block.ClockBlock;
import com.sellatra.redstonecircuit.block.ControllerBlock;
import com.sellatra.redstonecircuit.block.ExtenderBlock;
import com.sellatra.redstonecircuit.block.HoneyPistonBlock;
import com.sellatra.redstonecircuit.block.LogicIntegratorBlock;
import com.sellatra.redstonecircuit.block.RedstoneStructureBlock;
import com.sellatra.redstonecircuit.block.RedstoneStructureBlockEntity;
import com.sellatra.redstonecircuit.block.StructureBlock;
import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.block.SurfaceComparatorBlock;
import com.sellatra.redstonecircuit.block.SurfacePressurePlateBlock;
import com.sellatra.redstonecircuit.block.SurfaceRepeaterBlock;
import com.sellatra.redstonecircuit.block.SurfaceSuperconductingWireBlock;
import com.sellatra.redstonecircuit.block.SurfaceTorchBlock;
import com.sellatra.redstonecircuit.block.SurfaceTriggerBlock;
import com.sellatra.redstonecircuit.block.SurfaceVariableRepeaterBlock;
import com.sellatra.redstonecircuit.block.SurfaceWireBlock;
import com.sellatra.redstonecircuit.block.SurfaceWireEntity;
import com.sellatra.redstonecircuit.block.SuperconductingWireBlock;
import com.sellatra.redstonecircuit.block.SyncTorchBlock;
import com.sellatra.redstonecircuit.block.TransformerBlock;
import com.sellatra.redstonecircuit.block.TransmissionGateBlock;
import com.sellatra.redstonecircuit.block.TriggerBlock;
import com.sellatra.redstonecircuit.block.VariableRepeaterBlock;
import com.sellatra.redstonecircuit.block.WeatherDetectorBlock;
import com.sellatra.redstonecircuit.item.FrequencyTunerItem;
import com.sellatra.redstonecircuit.item.RedstoneGogglesItem;
import com.sellatra.redstonecircuit.item.StructureBlockItem;
import com.sellatra.redstonecircuit.item.WeatherDetectorItem;
import com.sellatra.redstonecircuit.logic.TunerRule;
import com.sellatra.redstonecircuit.recipe.GoggleFittingRecipe;
import com.sellatra.redstonecircuit.structure.StructureProductData;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/** Every block, item, block entity, data component and recipe serializer of the mod, registered on the mod bus. */
public final class RCRegistry {
    /**
     * The shared mod id namespaces every entry registered below.
     */
    private static final String MOD_ID = RedstoneCircuit.MOD_ID;

    /**
     * Blocks and items use NeoForge's specialised registers, which supply registerBlock,
     * registerItem and registerSimpleBlockItem.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    /**
     * Block entities, data components and serializers use the generic register, keyed by the
     * built-in registry each belongs to.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, MOD_ID);
    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENTS =
            DeferredRegister.create(BuiltInRegistries.DATA_COMPONENT_TYPE, MOD_ID);
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(BuiltInRegistries.RECIPE_SERIALIZER, MOD_ID);

    // --- Blocks ------------------------------------------------------------------------------

    public static final DeferredBlock<StructureBlock> STRUCTURE =
            BLOCKS.registerBlock("structure", StructureBlock::new, diamondTier());
    public static final DeferredBlock<RedstoneStructureBlock> REDSTONE_STRUCTURE_BLOCK =
            BLOCKS.registerBlock("redstone_structure_block", RedstoneStructureBlock::new, diamondTier());
    /**
     * plate() keeps a collision box, unlike part(); the tick-driven gadgets here, along with the
     * triggers and transmission gate, share it.
     */
    public static final DeferredBlock<ClockBlock> CLOCK = BLOCKS.registerBlock("clock", ClockBlock::new, plate());
    public static final DeferredBlock<ControllerBlock> CONTROLLER =
            BLOCKS.registerBlock("controller", ControllerBlock::new, plate());
    public static final DeferredBlock<ExtenderBlock> EXTENDER =
            BLOCKS.registerBlock("extender", ExtenderBlock::new, plate());
    public static final DeferredBlock<TransformerBlock> TRANSFORMER =
            BLOCKS.registerBlock("transformer", TransformerBlock::new, plate());
    public static final DeferredBlock<TriggerBlock> TRIGGER = BLOCKS.registerBlock("trigger", TriggerBlock::new, plate());
    public static final DeferredBlock<SurfaceTriggerBlock> SURFACE_TRIGGER =
            BLOCKS.registerBlock("surface_trigger", SurfaceTriggerBlock::new, plate());
    /**
     * device() makes it take time to break, unlike the instantly broken plates.
     */
    public static final DeferredBlock<LogicIntegratorBlock> LOGIC_INTEGRATOR =
            BLOCKS.registerBlock("logic_integrator", LogicIntegratorBlock::new, device());
    public static final DeferredBlock<TransmissionGateBlock> TRANSMISSION_GATE =
            BLOCKS.registerBlock("transmission_gate", TransmissionGateBlock::new, plate());
    public static final DeferredBlock<WeatherDetectorBlock> WEATHER_DETECTOR =
            BLOCKS.registerBlock("weather_detector", WeatherDetectorBlock::new, device());
    /**
     * Honey piston and head use bare properties with strength 1.5 and none of the factories below.
     */
    public static final DeferredBlock<HoneyPistonBlock> HONEY_PISTON =
            BLOCKS.registerBlock("honey_piston", HoneyPistonBlock::new, BlockBehaviour.Properties.of().strength(1.5F));
    /**
     * The head reuses the vanilla PistonHeadBlock class under this mod's id.
     */
    public static final DeferredBlock<PistonHeadBlock> HONEY_PISTON_HEAD =
            BLOCKS.registerBlock("honey_piston_head", PistonHeadBlock::new, BlockBehaviour.Properties.of().strength(1.5F));
    public static final DeferredBlock<BlockPlacerBlock> BLOCK_PLACER =
            BLOCKS.registerBlock("block_placer", BlockPlacerBlock::new, BlockBehaviour.Properties.of().strength(3.5F));
    /**
     * part() blocks have no collision and break instantly.
     */
    public static final DeferredBlock<SyncTorchBlock> SYNC_TORCH =
            BLOCKS.registerBlock("sync_torch", SyncTorchBlock::new, part());
    public static final DeferredBlock<SuperconductingWireBlock> SUPERCONDUCTING_WIRE =
            BLOCKS.registerBlock("superconducting_redstone", SuperconductingWireBlock::new, part());
    /**
     * The three repeater variants share one class and differ only in the int and boolean
     * constructor arguments: (1, true), (2, false) and (2, true).
     */
    public static final DeferredBlock<VariableRepeaterBlock> RETAINING_REPEATER = BLOCKS.registerBlock(
            "retaining_repeater", p -> new VariableRepeaterBlock(p, 1, true), part());
    public static final DeferredBlock<VariableRepeaterBlock> DOUBLE_REPEATER = BLOCKS.registerBlock(
            "double_repeater", p -> new VariableRepeaterBlock(p, 2, false), part());
    public static final DeferredBlock<VariableRepeaterBlock> DOUBLE_RETAINING_REPEATER = BLOCKS.registerBlock(
            "double_retaining_repeater", p -> new VariableRepeaterBlock(p, 2, true), part());
    public static final DeferredBlock<SurfaceWireBlock> SURFACE_WIRE =
            BLOCKS.registerBlock("surface_wire", SurfaceWireBlock::new, part());
    public static final DeferredBlock<SurfaceSuperconductingWireBlock> SURFACE_SUPERCONDUCTING_WIRE =
            BLOCKS.registerBlock("surface_superconducting_wire", SurfaceSuperconductingWireBlock::new, part());
    public static final DeferredBlock<SurfaceTorchBlock> SURFACE_TORCH =
            BLOCKS.registerBlock("surface_torch", SurfaceTorchBlock::new, part());
    public static final DeferredBlock<SurfaceRepeaterBlock> SURFACE_REPEATER =
            BLOCKS.registerBlock("surface_repeater", SurfaceRepeaterBlock::new, part());
    public static final DeferredBlock<SurfaceComparatorBlock> SURFACE_COMPARATOR =
            BLOCKS.registerBlock("surface_comparator", SurfaceComparatorBlock::new, part());
    /**
     * The item is passed as a supplier because the repeater items are declared further down.
     * Reading RCRegistry.RETAINING_REPEATER_ITEM here would see null during static initialisation,
     * while the lambda defers the lookup until the block calls it. The surface block is paired
     * with the ordinary repeater item.
     */
    public static final DeferredBlock<SurfaceVariableRepeaterBlock> SURFACE_RETAINING_REPEATER = BLOCKS.registerBlock(
            "surface_retaining_repeater",
            p -> new SurfaceVariableRepeaterBlock(p, 1, true, () -> RCRegistry.RETAINING_REPEATER_ITEM.get()), part());
    public static final DeferredBlock<SurfaceVariableRepeaterBlock> SURFACE_DOUBLE_REPEATER = BLOCKS.registerBlock(
            "surface_double_repeater",
            p -> new SurfaceVariableRepeaterBlock(p, 2, false, () -> RCRegistry.DOUBLE_REPEATER_ITEM.get()), part());
    public static final DeferredBlock<SurfaceVariableRepeaterBlock> SURFACE_DOUBLE_RETAINING_REPEATER = BLOCKS.registerBlock(
            "surface_double_retaining_repeater",
            p -> new SurfaceVariableRepeaterBlock(p, 2, true, () -> RCRegistry.DOUBLE_RETAINING_REPEATER_ITEM.get()), part());
    /**
     * The four surface pressure plates share one class, set apart only by their Kind.
     */
    public static final DeferredBlock<SurfacePressurePlateBlock> SURFACE_STONE_PRESSURE_PLATE = BLOCKS.registerBlock(
            "surface_stone_pressure_plate", p -> new SurfacePressurePlateBlock(p, SurfacePressurePlateBlock.Kind.STONE), part());
    public static final DeferredBlock<SurfacePressurePlateBlock> SURFACE_OAK_PRESSURE_PLATE = BLOCKS.registerBlock(
            "surface_oak_pressure_plate", p -> new SurfacePressurePlateBlock(p, SurfacePressurePlateBlock.Kind.OAK), part());
    public static final DeferredBlock<SurfacePressurePlateBlock> SURFACE_LIGHT_WEIGHTED_PRESSURE_PLATE = BLOCKS.registerBlock(
            "surface_light_weighted_pressure_plate",
            p -> new SurfacePressurePlateBlock(p, SurfacePressurePlateBlock.Kind.LIGHT), part());
    public static final DeferredBlock<SurfacePressurePlateBlock> SURFACE_HEAVY_WEIGHTED_PRESSURE_PLATE = BLOCKS.registerBlock(
            "surface_heavy_weighted_pressure_plate",
            p -> new SurfacePressurePlateBlock(p, SurfacePressurePlateBlock.Kind.HEAVY), part());

    // --- Items -------------------------------------------------------------------------------

    public static final DeferredItem<BlockItem> CLOCK_ITEM = ITEMS.registerSimpleBlockItem("clock", CLOCK);
    /**
     * Simple block items take their id from the block's and place that block.
     */
    public static final DeferredItem<BlockItem> CONTROLLER_ITEM = ITEMS.registerSimpleBlockItem("controller", CONTROLLER);
    public static final DeferredItem<BlockItem> EXTENDER_ITEM = ITEMS.registerSimpleBlockItem("extender", EXTENDER);
    public static final DeferredItem<BlockItem> TRANSFORMER_ITEM = ITEMS.registerSimpleBlockItem("transformer", TRANSFORMER);
    public static final DeferredItem<BlockItem> TRIGGER_ITEM = ITEMS.registerSimpleBlockItem("trigger", TRIGGER);
    public static final DeferredItem<BlockItem> LOGIC_INTEGRATOR_ITEM =
            ITEMS.registerSimpleBlockItem("logic_integrator", LOGIC_INTEGRATOR);
    public static final DeferredItem<BlockItem> TRANSMISSION_GATE_ITEM =
            ITEMS.registerSimpleBlockItem("transmission_gate", TRANSMISSION_GATE);
    public static final DeferredItem<BlockItem> HONEY_PISTON_ITEM = ITEMS.registerSimpleBlockItem("honey_piston", HONEY_PISTON);
    public static final DeferredItem<BlockItem> SYNC_TORCH_ITEM = ITEMS.registerSimpleBlockItem("sync_torch", SYNC_TORCH);
    public static final DeferredItem<BlockItem> RETAINING_REPEATER_ITEM =
            ITEMS.registerSimpleBlockItem("retaining_repeater", RETAINING_REPEATER);
    public static final DeferredItem<BlockItem> DOUBLE_REPEATER_ITEM =
            ITEMS.registerSimpleBlockItem("double_repeater", DOUBLE_REPEATER);
    public static final DeferredItem<BlockItem> DOUBLE_RETAINING_REPEATER_ITEM =
            ITEMS.registerSimpleBlockItem("double_retaining_repeater", DOUBLE_RETAINING_REPEATER);
    public static final DeferredItem<BlockItem> BLOCK_PLACER_ITEM = ITEMS.registerSimpleBlockItem("block_placer", BLOCK_PLACER);
    public static final DeferredItem<BlockItem> REDSTONE_STRUCTURE_BLOCK_ITEM =
            ITEMS.registerSimpleBlockItem("redstone_structure_block", REDSTONE_STRUCTURE_BLOCK);
    /**
     * The field name differs from the block field, but the id matches the block id. HostRules maps
     * the SUPERCONDUCTOR component type to this item.
     */
    public static final DeferredItem<BlockItem> SUPERCONDUCTING_REDSTONE =
            ITEMS.registerSimpleBlockItem("superconducting_redstone", SUPERCONDUCTING_WIRE);
    /**
     * Stacks to one, since each structure stack carries its own StructureProductData (see
     * structureStack).
     */
    public static final DeferredItem<StructureBlockItem> STRUCTURE_ITEM = ITEMS.registerItem(
            "structure", p -> new StructureBlockItem(STRUCTURE.get(), p), new Item.Properties().stacksTo(1));
    /**
     * A dedicated item class wraps the weather detector block instead of a simple block item.
     */
    public static final DeferredItem<WeatherDetectorItem> WEATHER_DETECTOR_ITEM = ITEMS.registerItem(
            "weather_detector", p -> new WeatherDetectorItem(WEATHER_DETECTOR.get(), p), new Item.Properties());
    /**
     * Stacks to one; the tuner channel data component defined below is the kind of value it can
     * hold.
     */
    public static final DeferredItem<FrequencyTunerItem> FREQUENCY_TUNER_ITEM =
            ITEMS.registerItem("frequency_tuner", FrequencyTunerItem::new, new Item.Properties().stacksTo(1));
    /**
     * The goggles item; a helmet carrying the GOGGLES component is treated the same by isGoggles.
     */
    public static final DeferredItem<Item> REDSTONE_GOGGLES =
            ITEMS.registerItem("redstone_goggles", RedstoneGogglesItem::new, new Item.Properties().stacksTo(1));
    /**
     * Plain items with no behaviour of their own; they are recognised through isWrench and
     * isRotationRod.
     */
    public static final DeferredItem<Item> WRENCH = ITEMS.registerItem("wrench", Item::new, new Item.Properties().stacksTo(1));
    public static final DeferredItem<Item> ROTATION_ROD =
            ITEMS.registerItem("rotation_rod", Item::new, new Item.Properties().stacksTo(1));

    // --- Block entities ----------------------------------------------------------------------

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StructureBlockEntity>> STRUCTURE_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("structure",
                    () -> BlockEntityType.Builder.of(StructureBlockEntity::new, STRUCTURE.get()).build(null));
    /**
     * Each block entity type names the block or blocks allowed to hold it; build(null) supplies no
     * data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RedstoneStructureBlockEntity>>
            REDSTONE_STRUCTURE_BLOCK_ENTITY = BLOCK_ENTITIES.register("redstone_structure_block",
                    () -> BlockEntityType.Builder.of(RedstoneStructureBlockEntity::new, REDSTONE_STRUCTURE_BLOCK.get())
                            .build(null));
    /**
     * One block entity type serves both the plain and the superconducting surface wire.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SurfaceWireEntity>> SURFACE_WIRE_ENTITY =
            BLOCK_ENTITIES.register("surface_wire", () -> BlockEntityType.Builder.of(SurfaceWireEntity::new,
                    SURFACE_WIRE.get(), SURFACE_SUPERCONDUCTING_WIRE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BlockPlacerBlockEntity>> BLOCK_PLACER_ENTITY =
            BLOCK_ENTITIES.register("block_placer",
                    () -> BlockEntityType.Builder.of(BlockPlacerBlockEntity::new, BLOCK_PLACER.get()).build(null));

    // --- Data components and recipes ---------------------------------------------------------

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Unit>> GOGGLES =
            DATA_COMPONENTS.register("goggles", () -> DataComponentType.<Unit>builder().persistent(Unit.CODEC).build());
    /**
     * Saved with the item through CODEC and sent to clients through STREAM_CODEC. The GOGGLES unit
     * component above is persistent only, with no network codec.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<StructureProductData>> STRUCTURE_DATA =
            DATA_COMPONENTS.register("structure_data", () -> DataComponentType.<StructureProductData>builder()
                    .persistent(StructureProductData.CODEC).networkSynchronized(StructureProductData.STREAM_CODEC).build());
    /**
     * Saved and synced the same way as the structure data.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<TunerRule.Channel>> TUNER_CHANNEL =
            DATA_COMPONENTS.register("tuner_channel", () -> DataComponentType.<TunerRule.Channel>builder()
                    .persistent(TunerRule.Channel.CODEC).networkSynchronized(TunerRule.Channel.STREAM_CODEC).build());
    /**
     * A SimpleCraftingRecipeSerializer builds the recipe from its crafting category alone, so all
     * matching and assembly logic lives in GoggleFittingRecipe.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<GoggleFittingRecipe>> GOGGLE_FITTING_SERIALIZER =
            RECIPE_SERIALIZERS.register("goggle_fitting", () -> new SimpleCraftingRecipeSerializer<>(GoggleFittingRecipe::new));

    private RCRegistry() {}

    /**
     * Must be called with the mod bus during mod construction; calling get on any holder above
     * fails until the registries have been filled after this.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        DATA_COMPONENTS.register(modBus);
        RECIPE_SERIALIZERS.register(modBus);
    }

    private static BlockBehaviour.Properties plate() {
        // Breaks instantly and does not occlude neighbouring faces, but keeps its collision.
        return BlockBehaviour.Properties.of().instabreak().noOcclusion();
    }

    private static BlockBehaviour.Properties part() {
        // Same as plate(), with collision removed as well, so entities pass through.
        return BlockBehaviour.Properties.of().instabreak().noOcclusion().noCollission();
    }

    /** Structure blocks: a diamond pickaxe takes them (with the mineable and tier tags). */
    private static BlockBehaviour.Properties diamondTier() {
        // requiresCorrectToolForDrops means a block broken with the wrong tool drops nothing;
        // which tool counts is left to the tags.
        return BlockBehaviour.Properties.of().strength(5.0F).requiresCorrectToolForDrops().noOcclusion();
    }

    private static BlockBehaviour.Properties device() {
        // Takes a moment to break and does not occlude neighbours.
        return BlockBehaviour.Properties.of().strength(1.0F).noOcclusion();
    }

    /** A helmet that does not carry the goggles yet. */
    public static boolean isBareHelmet(ItemStack stack) {
        // Only ArmorItem pieces for the head slot count, so head-worn items that are not
        // ArmorItem, such as a carved pumpkin, never qualify. A helmet already carrying the
        // component is excluded so it cannot be fitted twice.
        return stack.getItem() instanceof ArmorItem armour && armour.getEquipmentSlot() == EquipmentSlot.HEAD
                && !stack.has(GOGGLES.get());
    }

    /** The goggles themselves, or a helmet fitted with them. */
    public static boolean isGoggles(ItemStack stack) {
        // Only the presence of the unit component is tested, so any stack carrying it counts,
        // whatever its item.
        return stack.is(REDSTONE_GOGGLES.get()) || stack.has(GOGGLES.get());
    }

    public static boolean isWearingGoggles(Player player) {
        // Only the head slot is checked; goggles held in a hand or stored do not count.
        return isGoggles(player.getItemBySlot(EquipmentSlot.HEAD));
    }

    public static boolean isWrench(ItemStack stack) {
        return stack.is(WRENCH.get());
    }

    public static boolean isRotationRod(ItemStack stack) {
        return stack.is(ROTATION_ROD.get());
    }

    @Nullable
    public static StructureProductData structureOf(ItemStack stack) {
        // Null when the stack has no structure data.
        return stack.get(STRUCTURE_DATA.get());
    }

    public static ItemStack structureStack(StructureProductData data) {
        // A fresh single stack of the structure item, with the given data attached as its
        // component.
        ItemStack stack = new ItemStack(STRUCTURE_ITEM.get());
        stack.set(STRUCTURE_DATA.get(), data);
        return stack;
    }
}
