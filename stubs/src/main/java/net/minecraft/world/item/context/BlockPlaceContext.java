// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import org.jetbrains.annotations.Nullable;

// Placement at the clicked block when it can be replaced, otherwise beside it on the clicked face.
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked = true;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this(player.level(), player, hand, stack, hit);
    }
    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }
    public BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        this.relativePos = hit.getBlockPos().relative(hit.getDirection());
        this.replaceClicked = level.getBlockState(hit.getBlockPos()).canBeReplaced(this);
    }

    @Override public BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : relativePos; }
    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this); }

    public Direction getNearestLookingDirection() { return Direction.orderedByNearest(getPlayer())[0]; }
    // The directions ordered by how closely the player looks along them; the face clicked on
    // (seen from the new block) comes first unless the clicked block itself is replaced.
    public Direction[] getNearestLookingDirections() {
        Direction[] dirs = Direction.orderedByNearest(getPlayer());
        if (replaceClicked) return dirs;
        Direction into = getClickedFace().getOpposite();
        int i = 0;
        while (i < dirs.length && dirs[i] != into) i++;
        if (i > 0 && i < dirs.length) {
            System.arraycopy(dirs, 0, dirs, 1, i);
            dirs[0] = into;
        }
        return dirs;
    }
}
