package com.sellatra.redstonecircuit.compat.physics;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.carrier.CarrierHookLedger;
import com.sellatra.redstonecircuit.carrier.CarrierInteraction;
import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * Lets the wrench and the rotation rod operate a host while it is riding a
 * <b>Create contraption</b>.
 *
 * <p>A right-click on a hooked contraption block is handed to
 * {@link CarrierInteraction#handleContraptionClick}; the click is consumed only
 * when that returns true.</p>
 *
 * <h2>Registration</h2>
 * {@code MovingInteractionBehaviour.REGISTRY} lets whoever registers last for a
 * block overwrite the behaviour. We therefore register only when no behaviour
 * is there yet, and record every refusal in {@link CarrierHookLedger}.
 *
 * <p>The click handler runs in a {@code try/catch} that logs and returns
 * {@code false}: a carrier-hook fault must degrade to "the tool does nothing".</p>
 */
final class CarrierToolHook {

    private static final MovingInteractionBehaviour HOOK = new MovingInteractionBehaviour() {
        @Override
        public boolean handlePlayerInteraction(Player player, InteractionHand hand, BlockPos localPos,
                AbstractContraptionEntity contraptionEntity) {
            // Every carried right-click goes through onClick, whose try/catch keeps a fault from
            // escaping into Create's interaction code.
            return onClick(player, hand, localPos, contraptionEntity);
        }
    };

    /** Blocks already offered to the hook; removed again only when registration throws. */
    private static final Set<Block> REGISTERED = new HashSet<>();

    private CarrierToolHook() {}

    /**
     * Register the carrier tool-hook for {@code block} — <b>only</b> when no
     * MovingInteractionBehaviour is already registered for it, so we never overwrite
     * another mod's behaviour. Each block is offered once; a registration that
     * throws can be retried.
     */
    static void register(Block block) {
        // Set.add returns false for a block offered before, whether hooked or refused, so each
        // block's registry is checked once. A refusal is not checked again later, even if the
        // other behaviour goes away.
        if (block == null || !REGISTERED.add(block)) return;
        String id = block.builtInRegistryHolder().key().location().toString();
        try {
            MovingInteractionBehaviour existing = MovingInteractionBehaviour.REGISTRY.get(block.defaultBlockState());
            if (existing != null) {
                // Another mod already owns this block's carried interactions — leave it be and log.
                RCConfig.LOGGER.info("[redstonecircuit] not hooking the carried tools for {}: another "
                        + "MovingInteractionBehaviour is already registered for it, so a carried host of "
                        + "this type cannot be operated with the wrench or the rotation rod from a Create "
                        + "contraption", id);
                CarrierHookLedger.HOOKS.refuse(id, "another MovingInteractionBehaviour is already registered"
                        + " for it (first wins, and overwriting it would break that mod)");
                return;
            }
            MovingInteractionBehaviour.REGISTRY.register(block, HOOK);
            RCConfig.LOGGER.info("[redstonecircuit] registered MovingInteractionBehaviour for {} (first block of this "
                    + "type to hold a component): a right-click on a contraption block of this type now "
                    + "reaches the carrier-side wrench and rotation rod", id);
            CarrierHookLedger.HOOKS.hook(id);
        } catch (RuntimeException | LinkageError t) {
            // Only a registration that threw is forgotten, so a later register call for this block
            // tries again.
            REGISTERED.remove(block);
            RCConfig.LOGGER.warn("[redstonecircuit] could not register MovingInteractionBehaviour for {}: {}",
                    block, t.toString());
            CarrierHookLedger.HOOKS.refuse(id, "registration threw: " + t);
        }
    }

    /** Blocks offered to the hook so far, hooked or refused. */
    static int registeredCount() { return REGISTERED.size(); }

    /** The ledger's description of the blocks hooked and refused. */
    static List<String> hookReport() { return CarrierHookLedger.HOOKS.describe(); }

    /**
     * The interaction body. Consumes the click only when the carrier side
     * accepts it; answers false otherwise.
     */
    private static boolean onClick(Player player, InteractionHand hand, BlockPos localPos,
            AbstractContraptionEntity contraptionEntity) {
        try {
            // Only a server-side player is handled. On the client this returns false, which leaves
            // the click unconsumed.
            if (!(player instanceof ServerPlayer sp)) return false;
            if (contraptionEntity == null || localPos == null) return false;
            return CarrierInteraction.handleContraptionClick(sp, contraptionEntity.getUUID(),
                    localPos, faceOf(player), hand);
        } catch (RuntimeException | LinkageError t) {
            // Decline the click on any failure.
            RCConfig.LOGGER.warn("[redstonecircuit] carrier tool hook failed at {}: {}",
                    localPos, t.toString());
            // False leaves the click unconsumed, the same as a click the carrier side declined.
            return false;
        }
    }

    /** The face the player is aiming at: opposite the dominant axis of their look. */
    private static Direction faceOf(Player player) {
        Vec3 v = player.getViewVector(1.0F);
        // getNearest picks the direction closest to the look vector, and the face aimed at is the
        // one pointing back at the player. Looking along (0.2, -0.9, 0.3) gives DOWN, so the face
        // is UP, the top.
        return Direction.getNearest(v.x, v.y, v.z).getOpposite();
    }
}
