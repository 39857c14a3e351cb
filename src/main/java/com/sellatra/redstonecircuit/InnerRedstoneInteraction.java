package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.ClockBlock;
import com.sellatra.redstonecircuit.block.ControllerBlock;
import com.sellatra.redstonecircuit.block.ExtenderBlock;
import com.sellatra.redstonecircuit.block.TransformerBlock;
import com.sellatra.redstonecircuit.blueprint.BlueprintRestore;
import com.sellatra.redstonecircuit.carrier.CarriedSelection;
import com.sellatra.redstonecircuit.carrier.CarrierClickPairing;
import com.sellatra.redstonecircuit.carrier.CarrierClickPriority;
import com.sellatra.redstonecircuit.carrier.CarrierMessages;
import com.sellatra.redstonecircuit.data.ComparatorMode;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.item.FrequencyTunerItem;
import com.sellatra.redstonecircuit.logic.BlockAnswerCache;
import com.sellatra.redstonecircuit.logic.CarriedInsert;
import com.sellatra.redstonecircuit.logic.CarriedSwitch;
import com.sellatra.redstonecircuit.logic.ExtenderDeadlines;
import com.sellatra.redstonecircuit.logic.InnerAccess;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.PistonHostTransfer;
import com.sellatra.redstonecircuit.logic.RotationRod;
import com.sellatra.redstonecircuit.logic.SyncTorchRule;
import com.sellatra.redstonecircuit.logic.WrenchLinks;
import com.sellatra.redstonecircuit.logic.WrenchSelection;
import com.sellatra.redstonecircuit.network.HostSync;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * What a player does to a component standing inside a block in the world - the world twin of
 * {@link CarriedInsert}, {@link CarriedSwitch} and {@link com.sellatra.redstonecircuit.logic.CarriedTool}.
 *
 * <p>|Hand|Sneaking|Plain use|
 * |--|--|--|
 * |component|put it into the block|the item's own use|
 * |empty|take the component out|flip a lever, press a button, step a repeater, flip a comparator, open a screen|
 * |wrench|route the picked component to this one, or clear it when it is the picked one|pick the component|
 * |rotation rod|turn the component (or a turnable world block)|the same|
 *
 * <p>A position a carrier owns is left to the carrier's own entry point. Breaking a block, or its becoming one that
 * cannot hold a component, drops the component inside it, and a change next to a block with a component wakes the
 * solver for it.
 *
 * <p>Register one instance on the game event bus; its handlers are instance methods.
 */
public final class InnerRedstoneInteraction {

    /** How long an inner button stays pressed, as a stone button does. */
    private static final int BUTTON_TICKS = 20;

    // ---- events -------------------------------------------------------------------------------------------------

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only the server acts on a click. On the client the event is left uncancelled, so
        // vanilla's own handling goes on there.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        BlockPos pos = event.getPos();
        InteractionHand hand = event.getHand();
        ItemStack stack = event.getItemStack();

        // The tuner finds world and carried torches on its own.
        if (stack.getItem() instanceof FrequencyTunerItem) {
            // The tuner is checked before carrier ownership, so it reaches carried torches itself.
            // A use that does nothing is returned uncancelled and falls through to vanilla.
            if (FrequencyTunerItem.use(level, player, hand, pos)) handled(event, true);
            return;
        }

        // A position a carrier owns belongs to the carrier's entry point, and so does a shift-click with the
        // wrench while a carried host is picked.
        CarrierClickPriority.Owned owned = CarrierClickPriority.owner(level, pos);
        // A declined click is never cancelled, so the carrier's own entry point still sees it. The
        // decline is recorded with the game time, position, hand and stack before returning.
        if (owned != null
                || CarrierClickPriority.theCarrierPickOwnsThisShiftClick(player, RCRegistry.isWrench(stack), true)) {
            CarrierClickPriority.logDeclined(pos, owned);
            CarrierClickPairing.noteWorldDecline(level.getGameTime(), pos, hand, stack);
            return;
        }

        // null means the click is not ours and the event is untouched; true or false cancels it
        // with SUCCESS or FAIL. The wrench and the rod are tested before sneaking, so a sneaking
        // wrench routes a link rather than inserting. A bare hand counts only for the main hand,
        // so a click is not worked once per hand.
        Boolean acted;
        if (RCRegistry.isWrench(stack)) {
            acted = useWrench(level, player, pos);
        } else if (RCRegistry.isRotationRod(stack)) {
            acted = useRod(level, player, pos);
        } else if (player.isSecondaryUseActive()) {
            acted = insertOrRetrieve(level, player, hand, stack, pos, event.getFace());
        } else if (stack.isEmpty() && hand == InteractionHand.MAIN_HAND) {
            acted = useBareHand(level, player, pos);
        } else {
            acted = null;
        }
        if (acted != null) handled(event, acted);
    }

    /**
     * Breaking a block drops the component inside it, once. It runs last, so a break another listener cancels
     * keeps its component, and the carrier's drop ({@link CarrierBlockDrops}) has already seen the world store
     * holding it and left it alone.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        // The component is dropped and then forgotten. Once the store holds no slot here,
        // onLevelTick cannot drop it a second time.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        Slot slot = InnerRedstoneStore.get(level).slotAt(pos);
        if (slot == null) return;
        Block.popResource(level, pos, HostRules.itemFor(slot.type));
        forget(level, pos);
    }

    /** A change next to a block with a component - or of that block itself - has it solved again. */
    @SubscribeEvent
    public void onNeighbourNotify(BlockEvent.NeighborNotifyEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        // Most levels hold no components, and this skips the per-side lookups on every notify.
        if (store.isEmpty()) return;
        BlockPos pos = event.getPos();
        if (store.slotAt(pos) != null) InnerRedstoneNetwork.markDirtyWithNeighbours(level, pos);
        for (Direction side : event.getNotifiedSides()) {
            BlockPos beside = pos.relative(side);
            if (store.slotAt(beside) != null) InnerRedstoneNetwork.markDirtyWithNeighbours(level, beside);
        }
    }

    /**
     * A block that can no longer hold its component (set to air or glass, blown up) drops it as a break does, by the
     * end of the tick, so that a carrier taking the block has claimed it first; a piston's moving block is no such
     * block, as {@link PistonHostTransfer} carries the component along. Inner buttons spring back once the block tick
     * their press scheduled has run (the world saves it, so a press outlasts a restart), and inner pressure plates are
     * pressed as the light weighted plate is, one per entity in the cell on their face, up to 15.
     */
    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        // A position may be listed with no slot, for example one holding only settings; those are
        // skipped. An unloaded position is skipped too, so nothing is dropped from a chunk that is
        // not loaded. The branches exclude each other: a button whose host no longer accepts it is
        // dropped, not released.
        for (BlockPos pos : store.positions()) {
            Slot slot = store.slotAt(pos);
            if (slot == null || !level.isLoaded(pos)) continue;
            // A moving piston block would fail hostAccepts for the length of the push. It is
            // exempt so the component is not dropped while PistonHostTransfer carries it.
            if (!BlueprintRestore.hostAccepts(level, pos) && !level.getBlockState(pos).is(Blocks.MOVING_PISTON)) {
                Block.popResource(level, pos, HostRules.itemFor(slot.type));
                forget(level, pos);
            } else if (slot.type == ComponentType.BUTTON && slot.powered
                    && !level.getBlockTicks().hasScheduledTick(pos, level.getBlockState(pos).getBlock())) {
                slot.powered = false;
                slot.power = 0;
                changed(level, pos, slot);
            } else if (slot.type == ComponentType.PRESSURE_PLATE && slot.facing != null) {
                // The plate reads the cell on its face. A plate stored with a null facing, which
                // an insert with no clicked face gives, is never pressed.
                int pressed = RCRegistry.SURFACE_LIGHT_WEIGHTED_PRESSURE_PLATE.get()
                        .targetPower(level, pos.relative(slot.facing));
                // An unchanged count is skipped, so a steady plate is not resynced and re-solved
                // every tick.
                if (pressed == slot.power) continue;
                slot.power = pressed;
                changed(level, pos, slot);
            }
        }
    }

    // ---- what callers use -----------------------------------------------------------------------------------------

    /**
     * Wakes the blocks around a host after its component changed: the six neighbours, and the neighbours of
     * those, which a signal passed on through a solid neighbour reaches.
     */
    public static void notifyNeighbours(ServerLevel level, BlockPos pos) {
        // The host and its six neighbours each notify their own six neighbours: 7 calls, 42
        // notifications. Every position within two steps is reached, the host itself six times.
        Block block = level.getBlockState(pos).getBlock();
        level.updateNeighborsAt(pos, block);
        for (Direction side : Direction.values()) {
            level.updateNeighborsAt(pos.relative(side), block);
        }
    }

    /**
     * Takes the component at {@code pos} and its settings out of the world store, and tells the clients, the
     * solver and the neighbours.
     */
    public static void forget(ServerLevel level, BlockPos pos) {
        // The slot is read before forgetAll, so its type and sync group can still be checked after
        // the store has dropped them. With no slot the rest still runs and clears any settings
        // left at the position.
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot slot = store.slotAt(pos);
        store.forgetAll(pos);
        HostSync.broadcastRemoval(level, pos);
        // Only a bound, group-driven component changes the sync groups the clients hold.
        if (slot != null && slot.type.isGroupDriven() && slot.syncGroup != SyncTorchRule.UNBOUND) {
            HostSync.broadcastSyncGroups(level);
        }
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, pos);
        notifyNeighbours(level, pos);
        BlockAnswerCache.forget(level, pos);
        ExtenderDeadlines.forget(level, pos);
        // A wrench pick on this position would otherwise point at nothing.
        WrenchSelection.clearIf(level, pos);
    }

    // ---- gestures -------------------------------------------------------------------------------------------------
    // Each returns null when the click is not ours, otherwise whether it did something.

    /** Sneaking with a component puts it in; sneaking with an empty hand takes it out. */
    @Nullable
    private static Boolean insertOrRetrieve(ServerLevel level, ServerPlayer player, InteractionHand hand,
                                            ItemStack stack, BlockPos pos, @Nullable Direction face) {
        // A stack that is no component gives null, and the click is passed on untouched.
        ComponentType held = stack.isEmpty() ? null : HostRules.componentFor(stack);
        // An empty hand works the block with the main hand only, as vanilla's bare-hand use does.
        if (held == null && (!stack.isEmpty() || hand != InteractionHand.MAIN_HAND)) return null;
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot slot = store.slotAt(pos);
        // An empty hand on a block without a component is not ours either.
        if (held == null && slot == null) return null;

        CarriedInsert.Action action = CarriedInsert.preview(true, HostRules.isValidHost(level, pos), slot, face,
                true, held, false);
        switch (action) {
            case INSERT -> {
                // A new slot starts at its type's initial power and faces the clicked face, which
                // may be null.
                Slot inserted = new Slot(held);
                inserted.power = held.initialPower();
                inserted.facing = face;
                store.getOrCreate(pos).setSlot(inserted);
                // In creative the hand keeps its item.
                if (!player.getAbilities().instabuild) stack.shrink(1);
                changed(level, pos, inserted);
                tell(player, insertKey(action), true, CarrierMessages.componentName(held));
            }
            case RETRIEVE -> {
                // slot was read before forget, so slot.type still names the item to hand back.
                forget(level, pos);
                player.setItemInHand(hand, HostRules.itemFor(slot.type));
                tell(player, insertKey(action), true, CarrierMessages.componentName(slot.type));
            }
            case BLOCKED -> tell(player, insertKey(action), false, CarrierMessages.componentName(slot.type));
            case NOT_A_HOST -> tell(player, insertKey(action), false);
            // Any other verdict leaves the click to vanilla.
            default -> {
                return null;
            }
        }
        return action.acted();
    }

    /**
     * A bare hand works the component: a lever flips, a button is pressed, a repeater steps its delay, a
     * comparator flips its mode, and a controller, transformer, clock or extender opens its screen.
     */
    @Nullable
    private static Boolean useBareHand(ServerLevel level, ServerPlayer player, BlockPos pos) {
        Slot slot = InnerRedstoneStore.get(level).slotAt(pos);
        // A workable type with no case below also falls to the default and returns null.
        if (slot == null || !CarriedSwitch.isWorkable(slot.type)) return null;
        boolean handSwitch = slot.type == ComponentType.LEVER || slot.type == ComponentType.BUTTON;
        // Levers and buttons pass the goggles check even in goggles-only mode; every other setting
        // does not.
        if (!mayAdjust(player, handSwitch)) return false;
        Component name = CarrierMessages.componentName(slot.type);
        switch (slot.type) {
            case LEVER -> {
                slot.powered = !slot.powered;
                // A lever is full strength or nothing: 15 or 0.
                slot.power = slot.powered ? 15 : 0;
                changed(level, pos, slot);
                tell(player, switchKey(slot.powered ? CarriedSwitch.Action.ENGAGED : CarriedSwitch.Action.RELEASED),
                        true, name);
            }
            case BUTTON -> {
                // A pressed button ignores another press until it springs back.
                if (slot.powered) return true;
                // Its release is a block tick at the host, a position that does not move.
                level.scheduleTick(pos, level.getBlockState(pos).getBlock(), BUTTON_TICKS);
                slot.powered = true;
                slot.power = 15;
                changed(level, pos, slot);
                tell(player, switchKey(CarriedSwitch.Action.ENGAGED), true, name);
            }
            case REPEATER, RETAINING_REPEATER, DOUBLE_REPEATER, DOUBLE_RETAINING_REPEATER -> {
                // Delay steps 1, 2, 3, 4, then back to 1. A stored 0 goes to 1, and anything of 4
                // or more goes to 1.
                slot.delay = slot.delay >= 4 ? 1 : slot.delay + 1;
                changed(level, pos, slot);
                tell(player, switchKey(CarriedSwitch.Action.ADJUSTED), true, name, slot.delay);
            }
            case COMPARATOR -> {
                // Any mode other than SUBTRACT becomes SUBTRACT.
                slot.mode = slot.mode == ComparatorMode.SUBTRACT ? ComparatorMode.COMPARE : ComparatorMode.SUBTRACT;
                changed(level, pos, slot);
                tell(player, switchKey(CarriedSwitch.Action.ADJUSTED), true, name,
                        Component.translatable("jade.redstonecircuit.inner.mode."
                                + slot.mode.name().toLowerCase(Locale.ROOT)));
            }
            // Opening a screen changes nothing stored, so changed() is not called.
            case CONTROLLER -> ControllerBlock.sendHostView(player, level, pos, true);
            case TRANSFORMER -> TransformerBlock.sendHostView(player, level, pos, true);
            case CLOCK -> ClockBlock.sendHostView(player, level, pos, true);
            case EXTENDER -> ExtenderBlock.sendHostView(player, level, pos, true);
            default -> {
                return null;
            }
        }
        return true;
    }

    /**
     * The wrench. A plain use picks the component; a sneaking use routes the line from the pick to this
     * neighbour one step on (automatic, locked, cut), or, on the pick itself, drops every override on it.
     */
    @Nullable
    private static Boolean useWrench(ServerLevel level, ServerPlayer player, BlockPos pos) {
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot here = store.slotAt(pos);
        BlockPos picked = WrenchSelection.get(player);
        boolean sneaking = player.isSecondaryUseActive();
        // Without a component here only a sneaking use with a live pick can mean anything: routing
        // to this neighbour.
        if (here == null && (!sneaking || picked == null)) return null;
        // The goggles check comes before anything is picked or routed.
        if (!mayAdjust(player, false)) return false;

        if (!sneaking) {
            // Only one pick is held at a time. Picking in the world drops any carried pick.
            CarriedSelection.clear(player);
            WrenchSelection.select(player, pos);
            // here is never null on this path, since a plain use without a component returned
            // above.
            tell(player, "message.redstonecircuit.wrench.selected", true, label(here));
            return true;
        }
        if (picked == null) {
            // here is not null here, so the click is ours but has nothing to route from.
            tell(player, "message.redstonecircuit.wrench.no_pick", false);
            return false;
        }
        Slot pickedSlot = store.slotAt(picked);
        if (pickedSlot == null) {
            // The picked component is gone, so the stale pick is dropped.
            WrenchSelection.clear(player);
            tell(player, wrenchKey(WrenchLinks.Result.NO_COMPONENT), false);
            return false;
        }
        if (picked.equals(pos)) {
            // Clearing a pick with no overrides is refused before WrenchLinks is asked.
            if (pickedSlot.forcedOn.isEmpty() && pickedSlot.forcedOff.isEmpty()) {
                tell(player, "message.redstonecircuit.wrench.already_clear", false);
                return false;
            }
            WrenchLinks.Result result = WrenchLinks.clear(level, pos);
            tell(player, wrenchKey(result), result.acted(), label(pickedSlot));
            return result.acted();
        }
        WrenchLinks.Result result = WrenchLinks.link(level, picked, pos);
        tell(player, wrenchKey(result), result.acted(), label(pickedSlot),
                CarrierMessages.whereRelativeTo(picked, pos));
        return result.acted();
    }

    /** The rotation rod turns the component, or a turnable redstone block standing in the world. */
    @Nullable
    private static Boolean useRod(ServerLevel level, ServerPlayer player, BlockPos pos) {
        Slot slot = InnerRedstoneStore.get(level).slotAt(pos);
        if (slot == null) {
            // A world block is turned without the goggles check; only inner components need it.
            Direction turned = RotationRod.turnWorldDiode(level, pos);
            if (turned == null) {
                tell(player, rodKey(RotationRod.Result.NOTHING_THERE), false);
                return false;
            }
            // The state is read after the turn, so the message names the block as it now stands.
            BlockState state = level.getBlockState(pos);
            tell(player, rodKey(RotationRod.Result.TURNED), true,
                    CarrierMessages.blockLabel(state.getBlock().getName(), turned));
            return true;
        }
        if (!mayAdjust(player, false)) return false;
        RotationRod.Result result = RotationRod.turn(level, pos);
        boolean turned = result == RotationRod.Result.TURNED;
        // Only a turned component is shown with its new facing. A refusal names the type alone.
        tell(player, rodKey(result), turned, turned ? label(slot) : CarrierMessages.componentName(slot.type));
        return turned;
    }

    // ---- helpers --------------------------------------------------------------------------------------------------

    /**
     * Inner settings need goggles when the overlay is shown through goggles only; a lever or button never does. A
     * player without them is told so.
     */
    private static boolean mayAdjust(ServerPlayer player, boolean handSwitch) {
        // InnerAccess decides; this only feeds it the config mode, whether goggles are worn, and
        // whether the target is a lever or button.
        if (InnerAccess.mayAdjust(RCConfig.overlayMode() == RCConfig.OverlayMode.GOGGLES,
                RCRegistry.isWearingGoggles(player), handSwitch)) {
            return true;
        }
        tell(player, "message.redstonecircuit.inner.needs_goggles", false);
        return false;
    }

    /** A stored slot changed: save it, re-solve around it, wake its neighbours and show it. */
    private static void changed(ServerLevel level, BlockPos pos, Slot slot) {
        // Order: save the store, queue the solver, wake the blocks around, then show the clients.
        InnerRedstoneStore.get(level).markDirty();
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, pos);
        notifyNeighbours(level, pos);
        HostSync.broadcast(level, pos, slot);
    }

    private static void handled(PlayerInteractEvent.RightClickBlock event, boolean acted) {
        event.setCanceled(true);
        // FAIL still cancels, so vanilla's use of the block does not run after a refused gesture.
        event.setCancellationResult(acted ? ItemInteractionResult.SUCCESS : ItemInteractionResult.FAIL);
    }

    /** The component's name and the way it faces. */
    private static Component label(Slot slot) {
        return CarrierMessages.blockLabel(slot, CarrierMessages.componentName(slot.type));
    }

    private static void tell(ServerPlayer player, String key, boolean accepted, Object... args) {
        Component message = Component.translatable(key, args);
        // true shows the message above the hotbar, not in chat.
        player.displayClientMessage(accepted ? CarrierMessages.accepted(message) : CarrierMessages.refused(message),
                true);
    }

    // Message keys follow the twins' verdicts, so a world and a carried click (CarrierInteraction) say the same thing.

    public static String insertKey(CarriedInsert.Action action) {
        // Locale.ROOT keeps the lowercasing the same on every machine, so NOT_A_HOST always gives
        // "message.redstonecircuit.insert.not_a_host".
        return "message.redstonecircuit.insert." + action.name().toLowerCase(Locale.ROOT);
    }

    public static String switchKey(CarriedSwitch.Action action) {
        return "message.redstonecircuit.switch." + action.name().toLowerCase(Locale.ROOT);
    }

    public static String wrenchKey(WrenchLinks.Result result) {
        return "message.redstonecircuit.wrench." + result.name().toLowerCase(Locale.ROOT);
    }

    public static String rodKey(RotationRod.Result result) {
        return "message.redstonecircuit.rod." + result.name().toLowerCase(Locale.ROOT);
    }
}
