/*
 * When the config allows it, this class intercepts server sounds played in the pocket dimension,
 * cancels them and replays them at the owning structure block in the outermost world. worldSource
 * walks outward one hop at a time: ownerOf turns the sound's x/z into a plot index and looks up
 * its PocketPlots entry. It accepts the owner only if its block is loaded and is a
 * StructureBlockEntity. If that owner is itself in the pocket dimension, the walk repeats from the
 * owner block's centre. Otherwise drawnPosition maps the position through ProductFrame, and the
 * walk gives up after MAX_NESTING hops.
 */
package com.sellatra.redstonecircuit.structure.pocket;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.carrier.ProductFrame;
import com.sellatra.redstonecircuit.structure.PlotAllocator;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

/**
 * 跨界同音（配置 {@code structurePocketSounds} 门控）：小世界里发出的声音，
 * 被取消，改由**源结构的源方块所在世界**在源位置重发。
 *
 * <p><b>带嵌套的反查</b>：源方块本身也可能在另一层小世界里，故反查须逐层爬到不在小世界里的源，再用
 * 源方块此刻的 {@link ProductFrame} 算出它在最外层世界里的位置。链设硬上限，超限时不重发。
 */
@EventBusSubscriber(modid = "redstonecircuit")
public final class PocketSounds {

    /** 嵌套反查的层数上限；超限视作环，不重发。 */
    private static final int MAX_NESTING = 16;

    private PocketSounds() {
    }

    /** 反查结果：源方块所在世界与位置。 */
    public record Source(ResourceKey<Level> dimension, BlockPos pos) {
    }

    /**
     * 声音在小世界里响起：找得到最外层世界里的源方块时取消原声，在源方块位置重发。
     */
    @SubscribeEvent
    public static void onSoundAtPosition(PlayLevelSoundEvent.AtPosition event) {
        if (!RCConfig.structurePocketSounds()) {
            return;
        }
        // The replay always happens in a non-pocket dimension, so this check keeps the replayed
        // sound from being intercepted again.
        if (!(event.getLevel() instanceof ServerLevel pocket)
                || !pocket.dimension().equals(PocketDimension.STRUCTURE_SPACE)) {
            // 跨界同音只管从小世界往外串
            return;
        }
        Source source = worldSource(pocket, event.getPosition()).orElse(null);
        if (source == null) {
            return;
        }
        ServerLevel owner = pocket.getServer() == null ? null : pocket.getServer().getLevel(source.dimension());
        if (owner == null) {
            return;
        }
        // Cancelling happens only after both the source and its level resolve, so sounds with no
        // traceable owner still play in the pocket.
        event.setCanceled(true);
        // 以源世界的随机数作种子重发
        BlockPos at = source.pos();
        // The 0.5 offsets centre the sound on the block, and the event's new volume and pitch keep
        // changes made by other listeners.
        owner.playSeededSound(null, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
                event.getSound(), event.getSource(), event.getNewVolume(), event.getNewPitch(),
                owner.getRandom().nextLong());
    }

    /**
     * 把声音在小世界 {@code level} 里的落点逐层追回最外层世界。
     *
     * @return 最外层世界里的源；链断（落点不在任何登记格、源方块不在、世界没了）或超上限时为空。
     */
    public static Optional<Source> worldSource(ServerLevel level, Vec3 position) {
        ServerLevel current = level;
        Vec3 at = position;
        // Example: a sound in plot A owned by a block in pocket plot B, whose owner is in the
        // overworld, resolves to B's owner at step 0 and returns at step 1; sixteen
        // pocket-to-pocket hops return empty.
        for (int step = 0; step < MAX_NESTING; step++) {
            Source source = ownerOf(current, at).orElse(null);
            if (source == null) {
                return Optional.empty();
            }
            ServerLevel owner = current.getServer() == null
                    ? null
                    : current.getServer().getLevel(source.dimension());
            if (owner == null) {
                return Optional.empty();
            }
            if (!owner.dimension().equals(PocketDimension.STRUCTURE_SPACE)) {
                return Optional.of(new Source(source.dimension(), drawnPosition(owner, source.pos())));
            }
            // 落在更外层的小世界里——继续上溯
            current = owner;
            // The owner block's centre decides which plot of the outer pocket is looked up next.
            at = Vec3.atCenterOf(source.pos());
        }
        return Optional.empty();
    }

    /**
     * 源方块被拎在身上时，换成它在世界里的实际位置；否则原样返回。
     */
    private static BlockPos drawnPosition(ServerLevel owner, BlockPos pos) {
        // Applied only at the outermost world; positions stored for intermediate pocket hops are
        // used as they are.
        ProductFrame frame = ProductFrame.carriedAt(owner, pos);
        return frame.carried() ? frame.worldPosOf(pos) : pos;
    }

    /**
     * 落点所在小世界格登记的源方块；源方块未加载或不是结构方块实体（记录过期）时为空。
     */
    private static Optional<Source> ownerOf(ServerLevel level, Vec3 position) {
        // Mth.floor maps negative fractions to the correct block, for example -0.5 to -1 rather
        // than 0; a negative index means the column lies in no plot.
        int plot = PlotAllocator.indexAt(Mth.floor(position.x), Mth.floor(position.z));
        if (plot < 0) {
            return Optional.empty();
        }
        PocketPlots.Entry entry = PocketPlots.get(level).entry(plot);
        if (entry == null) {
            return Optional.empty();
        }
        ServerLevel owner = level.getServer() == null ? null : level.getServer().getLevel(entry.ownerDimension());
        // The position is checked for loading first, so getBlockEntity is asked only about loaded
        // positions, and a stale record whose block is gone ends the chain.
        if (owner == null || !owner.isLoaded(entry.ownerPos())
                || !(owner.getBlockEntity(entry.ownerPos()) instanceof StructureBlockEntity)) {
            return Optional.empty();
        }
        return Optional.of(new Source(entry.ownerDimension(), entry.ownerPos()));
    }
}
