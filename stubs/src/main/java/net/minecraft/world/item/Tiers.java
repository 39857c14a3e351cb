// Stand-in for Minecraft's net.minecraft.world.item.Tiers (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public enum Tiers {
    WOOD(BlockTags.NEEDS_STONE_TOOL, BlockTags.NEEDS_IRON_TOOL, BlockTags.NEEDS_DIAMOND_TOOL),
    STONE(BlockTags.NEEDS_IRON_TOOL, BlockTags.NEEDS_DIAMOND_TOOL),
    IRON(BlockTags.NEEDS_DIAMOND_TOOL),
    DIAMOND,
    GOLD(BlockTags.NEEDS_STONE_TOOL, BlockTags.NEEDS_IRON_TOOL, BlockTags.NEEDS_DIAMOND_TOOL),
    NETHERITE;

    // The tier tags of blocks this tier is too weak for.
    final List<TagKey<Block>> tooWeakFor;

    @SafeVarargs
    Tiers(TagKey<Block>... tooWeakFor) { this.tooWeakFor = List.of(tooWeakFor); }
}
