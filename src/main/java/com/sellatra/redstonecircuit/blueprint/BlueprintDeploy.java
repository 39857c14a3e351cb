package com.sellatra.redstonecircuit.blueprint;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.network.HostSync;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

import org.jetbrains.annotations.Nullable;

/**
 * The deploy half of blueprint components: restores our section when a blueprint is loaded,
 * settles it as blocks land, and finishes it when a build or a cannon is done.
 *
 * <p>Create's classes are only reached by name through reflection, so a missing or changed
 * Create costs the components of a blueprint and one warning line, never a crash.
 */
public final class BlueprintDeploy {

    /**
     * Create's classes are named as strings and loaded only when needed, so this class compiles
     * and loads without Create present.
     */
    private static final String CREATE_SCHEMATIC_ITEM = "com.simibubi.create.content.schematics.SchematicItem";
    private static final String CREATE_DATA_COMPONENTS = "com.simibubi.create.AllDataComponents";

    /** The tag of the file being loaded, handed from {@link #sectionRead} to {@link #afterSchematicLoad}. */
    private static final ThreadLocal<CompoundTag> SECTION = new ThreadLocal<>();
    /**
     * Keys that have already been warned about. The set is concurrent and never cleared, so each
     * key logs at most one warning for the rest of the run, whatever thread reports it.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    private BlueprintDeploy() {
    }

    /** Logs only when debug logging is on. */
    private static void trace(String line) {
        if (RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit] " + line);
        }
    }

    /** Remembers the file's tag if it carries our section, otherwise forgets any earlier one. */
    public static void sectionRead(@Nullable CompoundTag tag) {
        if (tag != null && tag.contains(BlueprintComponents.KEY)) {
            SECTION.set(tag);
            trace("blueprint file carries our section");
        } else {
            SECTION.remove();
            trace("blueprint file carries NO redstonecircuit section (tag="
                    + (tag == null ? "null" : "present") + ") - nothing of ours can be restored from it");
        }
    }

    /**
     * Turns the remembered section into a budget at the item's anchor, rotation and mirror,
     * and restores the sync torch channels it carries.
     */
    public static void afterSchematicLoad(@Nullable Level level, @Nullable ItemStack stack) {
        CompoundTag tag = SECTION.get();
        // The section is cleared before any check. Every exit, including the early returns below,
        // then leaves nothing behind that a later load on this thread could pick up.
        SECTION.remove();
        if (tag == null || !(level instanceof ServerLevel sl) || stack == null || stack.isEmpty()) {
            trace("blueprint deploy: skipped before reading it (section="
                    + (tag == null ? "null" : "present")
                    + ", level=" + (level instanceof ServerLevel ? "server" : "not-server")
                    + ", stack=" + (stack == null || stack.isEmpty() ? "empty" : "present") + ")");
            return;
        }
        try {
            StructurePlaceSettings settings = settingsOf(stack);
            BlockPos anchor = anchorOf(stack);
            if (settings == null || anchor == null) {
                trace("blueprint deploy: skipped (settings=" + (settings == null ? "null" : "ok")
                        + ", anchor=" + (anchor == null ? "null" : "ok")
                        + ") - Create's components/reflection could not be read, so nothing of ours was restored");
                return;
            }
            // This runs before the new budget is remembered and before the channels are restored,
            // so it never touches what this load itself adds.
            BlueprintRestore.forgetChannels(sl.dimension());
            // The budget and the sync torch positions below use the same anchor, rotation and
            // mirror, read from the item's settings.
            BlueprintPlacement.Budget budget = budgetOf(tag, anchor, settings.getRotation(), settings.getMirror());
            if (budget != null) {
                BlueprintRestore.remember(sl.dimension(), anchor, budget);
                restoreSyncTorchChannels(sl, tag, anchor, settings);
            } else {
                trace("blueprint deploy: the section decoded to no budget, so nothing of ours was placed");
            }
        } catch (RuntimeException e) {
            // Any runtime failure ends this load with one warning under the key "load". Later
            // failures of the same kind are silent.
            report("load", "a blueprint's components could not be read: " + e);
        }
    }

    /**
     * Gives every sync torch of the section a fresh channel at its world position, then tells
     * the clients the new group membership.
     */
    private static void restoreSyncTorchChannels(ServerLevel level, CompoundTag tag, BlockPos anchor,
                                                 StructurePlaceSettings settings) {
        BlueprintComponents.Section section = BlueprintComponents.readFile(tag);
        if (section == null || section.syncTorches().isEmpty()) {
            trace("blueprint deploy: section has NO standing sync torch channel (section="
                    + (section == null ? "damaged" : "ok") + ") - any torch in it lands unbound,"
                    + " which is what a missing group line looks like");
            return;
        }
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        for (BlueprintComponents.SyncTorch torch : section.syncTorches()) {
            // The channel stored is whatever freshChannel returns for the torch's saved channel,
            // not the saved number itself.
            int channel = BlueprintRestore.freshChannel(store, level.dimension(), torch.channel());
            // Saved positions are relative to the blueprint. toWorld places them using the item's
            // anchor, rotation and mirror.
            store.putSyncTorch(BlueprintPlacement.toWorld(anchor, settings.getRotation(), settings.getMirror(),
                    torch.pos()), channel);
        }
        // One broadcast after all torches are stored, not one per torch.
        HostSync.broadcastSyncGroups(level);
        trace("blueprint deploy: restored " + section.syncTorches().size() + " standing sync torch channel(s), "
                + ", at anchor=" + anchor.toShortString() + " rotation=" + settings.getRotation()
                + " mirror=" + settings.getMirror() + ", and told every client the whole membership");
    }

    /** The placement budget of a whole blueprint tag at the given anchor, rotation and mirror. */
    @Nullable
    public static BlueprintPlacement.Budget budgetOf(@Nullable CompoundTag wholeTag, BlockPos anchor,
                                                     @Nullable Rotation rotation, @Nullable Mirror mirror) {
        BlueprintComponents.Section section = BlueprintComponents.readFile(wholeTag);
        // The anchor is checked again because this method is public and may be called with null.
        return section == null || anchor == null
                ? null
                : BlueprintPlacement.budget(section, anchor, rotation, mirror);
    }

    /** Settles whatever is waiting for the position of a placed block. */
    public static void blockLanded(@Nullable Level level, @Nullable BlockPos pos) {
        if (level instanceof ServerLevel sl) {
            // The position is passed on unchecked and may be null.
            BlueprintRestore.settle(sl, pos);
        }
    }

    /** An instant build: finishes the blueprint at the anchor of the packet's stack. */
    public static void packetFinished(@Nullable Object packet, @Nullable ServerPlayer player) {
        if (packet == null || player == null) {
            return;
        }
        try {
            // The stack comes from the packet's public no-argument "stack" method. Anything that
            // is not an ItemStack yields no anchor, and nothing is finished.
            Object stack = invoke(packet, "stack");
            BlockPos anchor = stack instanceof ItemStack s ? anchorOf(s) : null;
            if (anchor != null) {
                BlueprintRestore.finish(player.serverLevel(), anchor);
            }
        } catch (RuntimeException e) {
            report("packet", "an instant build could not be completed: " + e);
        }
    }

    /**
     * A cannon has finished printing. While blocks are still in flight the blueprint is only
     * marked, and {@link #flyingBlocksTicked} finishes it once they have landed.
     */
    public static void printingFinished(@Nullable Object cannon) {
        BlockPos cannonPos = positionOf(cannon);
        BlockPos anchor = printerAnchor(cannon);
        if (!(levelOf(cannon) instanceof ServerLevel level) || cannonPos == null || anchor == null) {
            return;
        }
        try {
            // flyingBlocks answers true when the list cannot be read, so an unreadable cannon is
            // only marked and is never finished early.
            if (flyingBlocks(cannon)) {
                BlueprintRestore.markFinal(level.dimension(), cannonPos, anchor);
            } else {
                BlueprintRestore.finish(level, anchor);
            }
        } catch (RuntimeException e) {
            report("printing", "a cannon's blueprint could not be settled: " + e);
        }
    }

    /** Finishes a marked blueprint once the cannon has no blocks in flight any more. */
    public static void flyingBlocksTicked(@Nullable Object cannon) {
        // Because an unreadable list counts as in flight, this returns on every tick until the
        // list reads as empty.
        if (cannon == null || flyingBlocks(cannon)) {
            return;
        }
        try {
            BlockPos cannonPos = positionOf(cannon);
            if (!(levelOf(cannon) instanceof ServerLevel level) || cannonPos == null) {
                return;
            }
            // Takes the anchor that printingFinished marked for this cannon position, so it can be
            // finished only once.
            BlockPos anchor = BlueprintRestore.takeFinal(level.dimension(), cannonPos);
            if (anchor != null) {
                BlueprintRestore.finish(level, anchor);
            }
        } catch (RuntimeException e) {
            report("flying", "a cannon's last projectiles could not be settled: " + e);
        }
    }

    // --- Create, reached by name only --------------

    @Nullable
    private static StructurePlaceSettings settingsOf(ItemStack stack) {
        try {
            // initialize=false looks the class up without running its static initialiser.
            Class<?> item = Class.forName(CREATE_SCHEMATIC_ITEM, false,
                    BlueprintDeploy.class.getClassLoader());
            Method accessor = item.getMethod("getSettings", ItemStack.class);
            // getSettings is called as a static method, with a null receiver. A result of any
            // other type counts as unreadable.
            return accessor.invoke(null, stack) instanceof StructurePlaceSettings s ? s : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            report("settings", "a blueprint's rotation could not be read: " + e);
            return null;
        }
    }

    /**
     * Reads the SCHEMATIC_ANCHOR data component through a public static field looked up by name.
     */
    @Nullable
    private static BlockPos anchorOf(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        try {
            Class<?> components = Class.forName(CREATE_DATA_COMPONENTS, false,
                    BlueprintDeploy.class.getClassLoader());
            Field field = components.getField("SCHEMATIC_ANCHOR");
            return readAnchor(stack, field.get(null));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            report("anchor", "a blueprint's anchor could not be read: " + e);
            return null;
        }
    }

    /**
     * Null when the field does not hold a DataComponentType, or when the stack holds no BlockPos
     * under it.
     */
    private static BlockPos readAnchor(ItemStack stack, @Nullable Object type) {
        if (!(type instanceof DataComponentType<?> dataType)) {
            return null;
        }
        Object value = stack.get(dataType);
        return value instanceof BlockPos pos ? pos : null;
    }

    /** The anchor of the cannon's {@code printer}, or null when it cannot be read. */
    @Nullable
    private static BlockPos printerAnchor(@Nullable Object cannon) {
        if (cannon == null) {
            return null;
        }
        Object printer;
        try {
            // getField sees public fields only. A failure here, or a null printer, ends in null
            // through invoke.
            printer = cannon.getClass().getField("printer").get(cannon);
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            return null;
        }
        return invoke(printer, "getAnchor") instanceof BlockPos pos ? pos : null;
    }

    /** Whether the cannon still has blocks in flight; also true when that cannot be read. */
    private static boolean flyingBlocks(@Nullable Object cannon) {
        if (cannon == null) {
            return true;
        }
        try {
            Field field = cannon.getClass().getField("flyingBlocks");
            // A value that is not a List counts as still in flight. Only an empty List means done.
            return !(field.get(cannon) instanceof List<?> flying) || !flying.isEmpty();
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            return true;
        }
    }

    @Nullable
    private static BlockPos positionOf(@Nullable Object cannon) {
        return cannon instanceof BlockEntity blockEntity ? blockEntity.getBlockPos() : null;
    }

    @Nullable
    private static Level levelOf(@Nullable Object cannon) {
        return cannon instanceof BlockEntity blockEntity ? blockEntity.getLevel() : null;
    }

    @Nullable
    private static Object invoke(@Nullable Object target, String name) {
        if (target == null) {
            return null;
        }
        try {
            // getMethod finds public methods only, including inherited ones. Every failure yields
            // null, the same as a null target.
            return target.getClass().getMethod(name).invoke(target);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return null;
        }
    }

    /** Warns once per key. */
    private static void report(String key, String message) {
        if (REPORTED.add(key)) {
            RCConfig.LOGGER.warn("[redstonecircuit] blueprint placement: {}", message);
        }
    }
}
