// Stand-in for Minecraft's net.minecraft.world.item.DiggerItem (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

// A tool for the blocks in its "mineable" tag, good enough unless the block needs a higher tier.
public class DiggerItem extends Item {
    private final Tiers tier;
    private final TagKey<Block> blocks;

    public DiggerItem(Tiers tier, TagKey<Block> blocks, Item.Properties properties) {
        super(properties);
        this.tier = tier;
        this.blocks = blocks;
    }

    @Override public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return state.is(blocks) && tier.tooWeakFor.stream().noneMatch(state::is);
    }
}
