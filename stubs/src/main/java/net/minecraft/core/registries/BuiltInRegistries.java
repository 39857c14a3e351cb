// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries (plain replacement: only what redstonecircuit calls).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

// The game's own registries. Vanilla entries ("minecraft:") are added when the holding classes
// (Blocks, Items, BlockEntityType, SoundEvents, RecipeType, DataComponents, EntityType) initialise; the end
// of this class's initialisation loads them, so a look-up by id finds them.
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));
    /**
     * A plain MappedRegistry; the game makes the block and item registries defaulted ones with air
     * as the default entry.
     */
    public static final Registry<Block> BLOCK = add(Registries.BLOCK, new MappedRegistry<>(Registries.BLOCK, Block::builtInRegistryHolder));
    public static final Registry<Item> ITEM = add(Registries.ITEM, new MappedRegistry<>(Registries.ITEM, Item::builtInRegistryHolder));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(Registries.BLOCK_ENTITY_TYPE, new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE));
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE, new MappedRegistry<>(Registries.ENTITY_TYPE));
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(Registries.DATA_COMPONENT_TYPE, new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE));
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = add(Registries.RECIPE_SERIALIZER, new MappedRegistry<>(Registries.RECIPE_SERIALIZER));
    public static final Registry<RecipeType<?>> RECIPE_TYPE = add(Registries.RECIPE_TYPE, new MappedRegistry<>(Registries.RECIPE_TYPE));
    public static final Registry<SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT, new MappedRegistry<>(Registries.SOUND_EVENT));

    static {
        // Loads the vanilla entries (Blocks also loads Items and BlockEntityType).
        load("net.minecraft.core.component.DataComponents");
        // The game fills its built-in registries in an explicit bootstrap step rather than when
        // this class initialises, and freezes them afterwards; nothing in this class freezes them.
        load("net.minecraft.world.level.block.Blocks");
        load("net.minecraft.sounds.SoundEvents");
        load("net.minecraft.world.item.crafting.RecipeType");
        load("net.minecraft.world.entity.EntityType");
    }

    private static void load(String className) {
        try {
            Class.forName(className, true, BuiltInRegistries.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Registry<T> add(ResourceKey<? extends Registry<T>> key, Registry<T> registry) {
        ((Registry<Registry<?>>) REGISTRY).registerEntry((ResourceKey<Registry<?>>) (ResourceKey<?>) key, registry);
        return registry;
    }
}
