package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.HostRules;
import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.ConnectionState;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.CarriedInsert;
import com.sellatra.redstonecircuit.logic.CarriedSwitch;
import com.sellatra.redstonecircuit.logic.CarriedTool;
import com.sellatra.redstonecircuit.logic.CarriedTool.Action;
import com.sellatra.redstonecircuit.logic.RotationRod;
import com.sellatra.redstonecircuit.logic.WrenchLinks;
import com.sellatra.redstonecircuit.logic.WrenchSelection;
import com.sellatra.redstonecircuit.network.HostSync;

import static com.sellatra.redstonecircuit.InnerRedstoneInteraction.insertKey;
import static com.sellatra.redstonecircuit.InnerRedstoneInteraction.rodKey;
import static com.sellatra.redstonecircuit.InnerRedstoneInteraction.switchKey;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The carrier-side entry point for a player's hand on a carried host: the wrench (pick, link, clear), the rotation
 * rod, a sneaking insert or retrieve, and a bare-hand switch.
 *
 * <p>Two ways in:
 * <ul>
 *   <li>{@link #handleContraptionClick}: a right-click on a block of a Create contraption, handed over by the
 *   contraption's interaction hook with the contraption-local position;</li>
 *   <li>{@link #onRightClickBlock} / {@link #handleWorldClick}: a right-click on a level position, which is a Sable
 *   sub-level's plot cell, a position where a structure draws a host, or (with the wrench, while a carried host is
 *   picked) a plain world block next to the picked one.</li>
 * </ul>
 *
 * <p>Every edit goes to the {@link CarriedHostIndex} through {@link CarriedTool}, {@link CarriedInsert} and
 * {@link CarriedSwitch}; the changed carrier is then saved and re-broadcast, and the player is told what happened
 * in green (done) or red (refused).
 */
public final class CarrierInteraction {

    /** One remembered gesture per player, so the two hands of one click are handled once. */
    private static final Map<UUID, ClickOnce> CLICKS = new HashMap<>();

    private CarrierInteraction() {}

    /** Forgets the player's last gesture. */
    public static void forget(UUID playerId) {
        CLICKS.remove(playerId);
    }

    /**
     * A right-click on a block of a Create contraption. Answers whether the click was consumed.
     *
     * @param entityUuid the contraption entity's id
     * @param local      the contraption-local block
     * @param face       the face in world terms; turned into the contraption's frame here
     */
    public static boolean handleContraptionClick(ServerPlayer player, UUID entityUuid, BlockPos local,
                                                 Direction face, InteractionHand hand) {
        if (player == null || entityUuid == null || local == null || hand == null) return false;
        if (!CarrierStore.isActive()) return false;
        ServerLevel level = player.serverLevel();
        CarriedHostIndex index = CarrierStore.indexOf(level);
        if (index == null) return false;
        CarrierId named = index.carrierForUuid(entityUuid);
        CarrierId carrier = named != null ? named : CarrierId.contraption(entityUuid);
        CarrierPose pose = CarrierStore.poseOf(level, carrier);
        Direction localFace = face == null ? null : CarrierDirections.localDirection(pose, face);
        BlockPos worldPos = CarrierStore.currentWorldPos(level, carrier, local);
        return handle(level, player, hand, index, carrier, local.immutable(), worldPos, localFace,
                "contraption", local);
    }

    /**
     * The world click listener. A click the carrier layer takes is cancelled, so neither the world's own handler nor
     * the block acts on it.
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel)) return;
        if (handleWorldClick(player, event.getPos(), event.getFace(), event.getHand())) {
            event.setCanceled(true);
            event.setCancellationResult(ItemInteractionResult.SUCCESS);
        }
    }

    /**
     * A right-click on a level position. Taken when a carrier owns the position and the gesture is the carrier
     * layer's ({@link CarrierClickPriority#weOwnThisClick}), or when the wrench shift-clicks while a carried host is
     * picked. Answers whether the click was consumed.
     */
    public static boolean handleWorldClick(ServerPlayer player, BlockPos pos, @Nullable Direction face,
                                           InteractionHand hand) {
        if (player == null || pos == null || hand == null || !CarrierStore.isActive()) return false;
        ServerLevel level = player.serverLevel();
        CarriedHostIndex index = CarrierStore.indexOf(level);
        if (index == null) return false;
        CarrierClickPriority.Owned owned = CarrierClickPriority.owner(level, pos);
        if (owned == null) {
            CarrierGesture.Hold hold = CarrierGesture.Hold.of(player.getItemInHand(hand));
            if (CarrierClickPriority.theCarrierPickOwnsThisShiftClick(player, hold.wrench(), true)) {
                return lockOutside(level, player, hand, index, pos.immutable());
            }
            return false;
        }
        // A plot cell is the structure's own coordinate, so its face is already local; a drawn host is clicked
        // in world terms.
        boolean plotCell = owned.localPos().equals(pos);
        Direction localFace = face == null || plotCell ? face
                : CarrierDirections.localDirection(CarrierStore.poseOf(level, owned.carrier()), face);
        return handle(level, player, hand, index, owned.carrier(), owned.localPos(), owned.worldPos(), localFace,
                plotCell ? "plot" : "drawn", pos.immutable());
    }

    /** Classifies the gesture, claims it once, and runs it. */
    private static boolean handle(ServerLevel level, ServerPlayer player, InteractionHand hand,
                                  CarriedHostIndex index, CarrierId carrier, BlockPos local,
                                  @Nullable BlockPos worldPos, @Nullable Direction localFace,
                                  String entry, BlockPos rawPos) {
        ItemStack stack = player.getItemInHand(hand);
        CarrierGesture.Hold hold = CarrierGesture.Hold.of(stack);
        boolean sneaking = player.isSecondaryUseActive();
        CarrierGesture.Kind gesture = CarrierGesture.classify(hold, sneaking);
        // An empty hand works the block with the main hand only, as vanilla's bare-hand use does.
        if (hold.empty() && hand != InteractionHand.MAIN_HAND) return false;
        boolean cellHoldsComponent = CarriedInsert.slotOf(index, carrier, local) != null;
        boolean hostAccepts = CarrierStore.hostAcceptsComponent(carrier, local);
        if (!CarrierClickPriority.weOwnThisClick(gesture, sneaking, hold.wrench(), hold.rod(), hold.component(),
                hold.empty(), cellHoldsComponent, hostAccepts, true, true, true)) {
            return false;
        }
        long tick = level.getGameTime();
        if (!claim(player, tick, carrier, local, hand)) {
            // The other hand of a click that was already handled.
            return true;
        }
        Reply reply = switch (gesture) {
            case WRENCH -> wrench(level, player, index, carrier, local, worldPos, sneaking);
            case ROD -> rod(level, index, carrier, local);
            case PLACEMENT -> placement(level, player, stack, index, carrier, local, rawPos, localFace, sneaking,
                    hostAccepts);
            case SWITCH -> bareHand(level, index, carrier, local);
            default -> null;
        };
        if (reply == null) return false;
        tell(player, reply);
        String detail = gesture + " on " + carrier.shortId() + " local=" + local.toShortString() + ": "
                + reply.text().getString() + " | " + CarrierClickPairing.carrierNote(tick, rawPos, hand);
        CarriedBlockRemoval.Hit hit = worldPos == null ? null
                : new CarriedBlockRemoval.Hit(carrier, local, worldPos, CarrierStore.poseOf(level, carrier), false);
        CarrierEntryTrace.Outcome outcome = reply.done() ? CarrierEntryTrace.Outcome.MATCH
                : CarrierEntryTrace.Outcome.REFUSED;
        if (gesture == CarrierGesture.Kind.PLACEMENT) {
            CarrierEntryTrace.insert(level, entry, player, rawPos, localFace, hand, stack, outcome, detail);
        } else {
            CarrierEntryTrace.entry(level, entry, player, rawPos, localFace, hand, stack, outcome, hit, detail);
        }
        return true;
    }

    // --- the wrench ---------------------------------------------------------------------------------------------

    /**
     * A plain click picks the host; a sneaking click routes a line from the picked host to this one (inside one
     * structure, or across two that stand next to each other), or, on the picked host itself, clears it.
     */
    private static Reply wrench(ServerLevel level, ServerPlayer player, CarriedHostIndex index, CarrierId carrier,
                                BlockPos local, @Nullable BlockPos worldPos, boolean sneaking) {
        if (!sneaking) {
            Action action = CarriedTool.select(index, carrier, local);
            if (action instanceof Action.Selected) {
                // One pick per player: a carried pick replaces a world pick.
                WrenchSelection.clear(player);
                CarriedSelection.select(player, carrier, local, worldPos != null ? worldPos : local);
            }
            return linkReply(level, action, index, carrier, local, carrier, local);
        }
        CarriedSelection.Selection picked = CarriedSelection.get(player);
        if (picked == null) {
            Action action = CarriedTool.linkFrom(index, carrier, local, false, null, null, false);
            return linkReply(level, action, index, null, null, carrier, local);
        }
        Action action;
        if (picked.carrier().equals(carrier)) {
            if (picked.localPos().equals(local)) {
                action = CarriedTool.clearChecked(index, carrier, local);
            } else if (CarriedTool.hostAt(index, carrier, local) == null
                    && CarriedTool.localDirectionBetween(picked.localPos(), local).isPresent()) {
                action = lockInside(index, carrier, picked.localPos(), local);
            } else {
                action = CarriedTool.linkFrom(index, carrier, local, true, picked.carrier(), picked.localPos(), true);
            }
        } else {
            action = crossLink(level, index, picked, carrier, local, worldPos);
        }
        return linkReply(level, action, index, picked.carrier(), picked.localPos(), carrier, local);
    }

    /**
     * The far end is a block of the same structure with no host of its own: the picked end is pinned towards it,
     * which cuts its other sides.
     */
    private static Action lockInside(CarriedHostIndex index, CarrierId carrier, BlockPos pickedLocal,
                                     BlockPos clickLocal) {
        Slot near = CarriedInsert.slotOf(index, carrier, pickedLocal);
        if (near == null) return new Action.NoComponent(carrier, pickedLocal, "wrench");
        Direction side = CarriedTool.localDirectionBetween(pickedLocal, clickLocal).orElseThrow();
        ConnectionState after = pin(index, carrier, pickedLocal, near, side);
        return new Action.LockedInside(carrier, pickedLocal, side, after, pickedLocal, clickLocal);
    }

    /**
     * The pick and the click are on two structures. Where the two blocks are neighbours as they stand, and each
     * one's side towards the other reads back as that same world direction, the line is pinned in both frames.
     */
    private static Action crossLink(ServerLevel level, CarriedHostIndex index, CarriedSelection.Selection picked,
                                    CarrierId carrier, BlockPos local, @Nullable BlockPos worldPos) {
        BlockPos pickedWorld = pickedWorldPos(level, picked);
        BlockPos clickWorld = worldPos != null ? worldPos : local;
        Optional<Direction> between = CarriedTool.localDirectionBetween(pickedWorld, clickWorld);
        if (between.isEmpty()) {
            return new Action.PickedElsewhere(carrier, local, picked.carrier(), picked.localPos(), false,
                    pickedWorld, clickWorld);
        }
        Direction world = between.get();
        CarrierPose pickedPose = CarrierStore.poseOf(level, picked.carrier());
        CarrierPose clickPose = CarrierStore.poseOf(level, carrier);
        Direction nearSide = CarrierDirections.localDirection(pickedPose, world);
        Direction farSide = CarrierDirections.localDirection(clickPose, world.getOpposite());
        if (CarrierDirections.worldDirection(pickedPose, nearSide) != world
                || CarrierDirections.worldDirection(clickPose, farSide) != world.getOpposite()) {
            return new Action.PickedElsewhere(carrier, local, picked.carrier(), picked.localPos(), true,
                    pickedWorld, clickWorld);
        }
        Slot near = CarriedInsert.slotOf(index, picked.carrier(), picked.localPos());
        if (near == null) {
            return new Action.NoComponent(picked.carrier(), picked.localPos(), "wrench");
        }
        ConnectionState after = pin(index, picked.carrier(), picked.localPos(), near, nearSide);
        Slot farSlot = CarriedInsert.slotOf(index, carrier, local);
        if (farSlot == null) {
            return new Action.CrossFarEndEmpty(picked.carrier(), picked.localPos(), carrier, local, nearSide, after);
        }
        farSlot.setConnection(farSide, after);
        index.updateSlot(carrier, local, farSlot);
        return new Action.CrossLinked(picked.carrier(), picked.localPos(), carrier, local, nearSide, farSide, after);
    }

    /**
     * A shift-click with the wrench on a world block while a carried host is picked. A block that holds no
     * component of its own and stands next to the picked host gets the picked end pinned towards it; a block with a
     * component of its own is refused, since no record can hold a line between the two stores.
     */
    private static boolean lockOutside(ServerLevel level, ServerPlayer player, InteractionHand hand,
                                       CarriedHostIndex index, BlockPos clickWorld) {
        CarriedSelection.Selection picked = CarriedSelection.get(player);
        if (picked == null) return false;
        if (!claim(player, level.getGameTime(), picked.carrier(), clickWorld, hand)) {
            return true;
        }
        if (InnerRedstoneStore.get(level).slotAt(clickWorld) != null) {
            // The world store keeps that component: a line between it and a carried host has no record to live in.
            tell(player, new Reply(false, Component.literal("link refused: the pick rides " + picked.carrier().shortId()
                    + " local=" + picked.localPos().toShortString() + " and the block at "
                    + clickWorld.toShortString() + " holds a component of the world's own - pick one of the two"
                    + " again with a plain click")));
            return true;
        }
        BlockPos pickedWorld = pickedWorldPos(level, picked);
        Optional<Direction> between = CarriedTool.localDirectionBetween(pickedWorld, clickWorld);
        Action action;
        if (between.isEmpty()) {
            action = new Action.NotAdjacent(picked.carrier(), picked.localPos(), clickWorld);
        } else {
            Slot near = CarriedInsert.slotOf(index, picked.carrier(), picked.localPos());
            if (near == null) {
                action = new Action.NoComponent(picked.carrier(), picked.localPos(), "wrench");
            } else {
                Direction side = CarrierDirections.localDirection(
                        CarrierStore.poseOf(level, picked.carrier()), between.get());
                ConnectionState after = pin(index, picked.carrier(), picked.localPos(), near, side);
                action = new Action.LockedOutside(picked.carrier(), picked.localPos(), side, after, pickedWorld,
                        clickWorld);
            }
        }
        Reply reply = linkReply(level, action, index, picked.carrier(), picked.localPos(), picked.carrier(),
                picked.localPos());
        tell(player, reply);
        CarrierEntryTrace.entry(level, "outside", player, clickWorld, null, hand, player.getItemInHand(hand),
                reply.done() ? CarrierEntryTrace.Outcome.MATCH : CarrierEntryTrace.Outcome.REFUSED, null,
                reply.text().getString());
        return true;
    }

    /** Where the picked host stands now, or where it stood when it was picked. */
    private static BlockPos pickedWorldPos(ServerLevel level, CarriedSelection.Selection picked) {
        BlockPos now = CarrierStore.currentWorldPos(level, picked.carrier(), picked.localPos());
        return now != null ? now : picked.worldPos();
    }

    /** Advances the state of one side of a carried slot and files it. */
    private static ConnectionState pin(CarriedHostIndex index, CarrierId carrier, BlockPos local, Slot slot,
                                       Direction side) {
        ConnectionState after = WrenchLinks.next(WrenchLinks.stateOf(slot, side));
        slot.setConnection(side, after);
        index.updateSlot(carrier, local, slot);
        return after;
    }

    /** Saves and broadcasts whatever the wrench wrote, and words the result through {@link CarrierLinkLedger}. */
    private static Reply linkReply(ServerLevel level, Action action, CarriedHostIndex index,
                                   @Nullable CarrierId picked, @Nullable BlockPos pickedLocal,
                                   CarrierId carrier, BlockPos local) {
        boolean wrote = action instanceof Action.Linked || action instanceof Action.FarEndEmpty
                || action instanceof Action.Cleared || action instanceof Action.CrossLinked
                || action instanceof Action.CrossFarEndEmpty || action instanceof Action.LockedInside
                || action instanceof Action.LockedOutside;
        if (wrote) {
            written(level, action.carrier(), action.localPos(), index);
            if (action instanceof Action.Linked linked) written(level, carrier, linked.towards(), index);
            if (action instanceof Action.CrossLinked cross) written(level, cross.farCarrier(), cross.farLocalPos(), index);
        }
        String line = CarrierLinkLedger.outsideLine(action, index);
        if (line == null) line = CarrierLinkLedger.insideLine(action, index);
        if (line == null) line = CarrierLinkLedger.of(action, index, picked, pickedLocal, carrier, local).describe();
        return new Reply(wrote || action instanceof Action.Selected, Component.literal(line));
    }

    // --- the rod, insert and switch ----------------------------------------------------------------------------

    private static Reply rod(ServerLevel level, CarriedHostIndex index, CarrierId carrier, BlockPos local) {
        Action action = CarriedTool.turn(index, carrier, local);
        Slot slot = CarriedInsert.slotOf(index, carrier, local);
        if (action instanceof Action.Turned) {
            written(level, carrier, local, index);
            return new Reply(true, Component.translatable(rodKey(RotationRod.Result.TURNED),
                    CarrierMessages.blockLabel(slot, CarrierMessages.componentName(slot.type))));
        }
        if (action instanceof Action.NoDirection && slot != null) {
            return new Reply(false, Component.translatable(rodKey(RotationRod.Result.NO_DIRECTION),
                    CarrierMessages.componentName(slot.type)));
        }
        return new Reply(false, Component.translatable(rodKey(RotationRod.Result.NOTHING_THERE)));
    }

    /** A sneaking click: put the held component in, or take the one inside out with an empty hand. */
    private static Reply placement(ServerLevel level, ServerPlayer player, ItemStack stack, CarriedHostIndex index,
                                   CarrierId carrier, BlockPos local, BlockPos rawPos,
                                   @Nullable Direction localFace, boolean sneaking, boolean hostAccepts) {
        ComponentType held = HostRules.componentFor(stack);
        if (held != null && CarriedTool.hostAt(index, carrier, local) == null
                && carrier.isSubLevel() && local.equals(rawPos)
                && CarrierStore.hostAcceptsComponent(level, rawPos, null)) {
            // A plot cell that never held a component has no record yet: file one for it (never for a block that
            // cannot host, so a refused click leaves no empty record behind).
            CarrierStore.resolveForPlacement(level, rawPos, null, true);
        } else if (held != null && CarriedTool.hostAt(index, carrier, local) == null && carrier.isContraption()
                && hostAccepts) {
            // So does a contraption cell, filed where the contraption draws it, unless that would take in a world
            // component standing there.
            BlockPos drawn = CarrierStore.currentWorldPos(level, carrier, local);
            CarriedHostIndex.SlotWorld slots = CarriedHosts.slots(level);
            if (drawn != null && slots.get(drawn) == null) index.registerAt(carrier, local, drawn, drawn, slots);
        }
        Slot before = CarriedInsert.slotOf(index, carrier, local);
        CarriedInsert.Action action = CarriedInsert.apply(index, carrier, local, hostAccepts, localFace, sneaking,
                held, false);
        if (action == CarriedInsert.Action.INSERT) {
            if (!player.hasInfiniteMaterials()) stack.shrink(1);
            written(level, carrier, local, index);
            return new Reply(true, Component.translatable(insertKey(action), CarrierMessages.componentName(held)));
        }
        if (action == CarriedInsert.Action.RETRIEVE && before != null) {
            ItemStack back = HostRules.itemFor(before.type);
            if (!player.getInventory().add(back)) player.drop(back, false);
            List<BlockPos> removed = CarriedInsert.removalNotice(action, local);
            CarriedHosts holder = CarriedHosts.get(level);
            if (holder != null) holder.setDirty();
            CarrierStore.broadcastCarrierNow(level, carrier, removed);
            CarrierStore.notifyCellChanged(level, carrier, local);
            if (before.type.isGroupDriven()) HostSync.broadcastSyncGroupsIfMemberLeft(level);
            return new Reply(true, Component.translatable(insertKey(action),
                    CarrierMessages.componentName(before.type)));
        }
        if (action == CarriedInsert.Action.BLOCKED && before != null) {
            return new Reply(false, Component.translatable(insertKey(action),
                    CarrierMessages.componentName(before.type)));
        }
        return new Reply(false, Component.translatable(insertKey(action)));
    }

    private static Reply bareHand(ServerLevel level, CarriedHostIndex index, CarrierId carrier, BlockPos local) {
        Slot slot = CarriedInsert.slotOf(index, carrier, local);
        ComponentType type = slot == null ? null : slot.type;
        CarriedSwitch.Action action = CarriedSwitch.apply(index, carrier, local);
        if (action.acted()) written(level, carrier, local, index);
        if (type == null) return new Reply(false, Component.translatable(switchKey(action)));
        Component name = CarrierMessages.componentName(type);
        if (action == CarriedSwitch.Action.ADJUSTED) {
            // The new delay, or the comparator's new mode, as the world's own switch says it.
            Object setting = type == ComponentType.COMPARATOR
                    ? Component.translatable("jade.redstonecircuit.inner.mode." + slot.mode.name().toLowerCase(Locale.ROOT))
                    : slot.delay;
            return new Reply(true, Component.translatable(switchKey(action), name, setting));
        }
        return new Reply(action.acted(), Component.translatable(switchKey(action), name));
    }

    // --- shared -------------------------------------------------------------------------------------------------

    /** Claims the player's gesture once; false for the other hand of a click already handled. */
    private static boolean claim(ServerPlayer player, long tick, CarrierId carrier, BlockPos pos,
                                 InteractionHand hand) {
        return CLICKS.computeIfAbsent(player.getUUID(), id -> new ClickOnce()).claim(tick, carrier, pos, hand);
    }

    /** Files, saves and broadcasts the slot the index now holds at {@code local}, and wakes the cell. */
    private static void written(ServerLevel level, CarrierId carrier, BlockPos local, CarriedHostIndex index) {
        CarriedHost host = CarriedTool.hostAt(index, carrier, local);
        if (host == null) return;
        CarrierStore.writeBackCarriedSlot(level, carrier, local, host.slot());
        CarrierStore.notifyCellChanged(level, carrier, local);
        if (RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit] carrier {}: hand edit written local={} {}",
                    carrier.shortId(), local.toShortString(), index.summary(carrier));
        }
    }

    /** What the player is told: green when something was done, red when refused. */
    private record Reply(boolean done, Component text) {}

    private static void tell(ServerPlayer player, Reply reply) {
        Component coloured = reply.done() ? CarrierMessages.accepted(reply.text())
                : CarrierMessages.refused(reply.text());
        // A long line does not fit the action bar; it goes to the chat instead.
        player.displayClientMessage(coloured,
                reply.text().getString().length() <= CarrierMessages.MAX_ACTION_BAR_CHARS);
    }
}
