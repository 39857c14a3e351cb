/*
 * Gathers the mod's physics-compat entry points, which forward to the Sable- and Create-side
 * classes. init logs which of Sable, Create and aeronautics are present and installs the carrier
 * resolver, plus Sable accounting when Sable is loaded, only when the carrier config allows it.
 * Most entry points check the needed mod through PhysicsCompat first and return a neutral value
 * (0, false or null) when it is missing. The signal lookups and the diagnostics reports catch
 * RuntimeException and LinkageError, so a failing compat class becomes a logged warning or a
 * report line instead of a thrown error.
 */
package com.sellatra.redstonecircuit.compat.physics;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierPose;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The real implementation of the physics compat layer. Entry points that need
 * Sable or Create check whether that mod is loaded before reaching into it.
 */
public final class PhysicsCompatBackend {

    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private PhysicsCompatBackend() {
    }

    public static void init() {
        boolean sable = PhysicsCompat.sableLoaded();
        boolean create = PhysicsCompat.createLoaded();
        if (create) {
            RCConfig.LOGGER.info("[redstonecircuit] contraption diagnostics armed: a MovementBehaviour "
                    + "will be registered per host block type on first placement");
        }
        RCConfig.LOGGER.info("[redstonecircuit] physics compat backend loaded: sable={} create={} aeronautics={}",
                sable, create, PhysicsCompat.aeronauticsLoaded());
        // With the carrier layer disabled, neither the resolver nor Sable accounting is installed,
        // even when Sable is loaded; accounting is installed only inside the enabled branch.
        if (RCConfig.carrierEnabled()) {
            CarrierResolver.install();
            if (sable) {
                SableSubLevelAccounting.install();
            }
        } else {
            RCConfig.LOGGER.info("[redstonecircuit] carrierEnabled=false: inner redstone will stay "
                    + "behind when a structure picks its block up");
        }
    }

    // ------------------------------------------------------------------
    //  Create contraption product
    // ------------------------------------------------------------------

    public static void installProductCarrier() {
        // Both the product hook and this mod's own device types are registered only when Create is
        // loaded, since both reach into Create-side hook classes.
        if (PhysicsCompat.createLoaded()) {
            MovementProductHook.install();
            installOwnDeviceTypes();
        }
    }

    /**
     * Registers this mod's own host block types with the contraption movement
     * hook and the carrier tool hook.
     */
    private static void installOwnDeviceTypes() {
        // The synchronous torch block gets the same two registrations that hostBlockStored gives
        // any other stored host type.
        Block synchronous = RCRegistry.SYNC_TORCH.get();
        MovementHostHook.register(synchronous);
        CarrierToolHook.register(synchronous);
    }

    /** Carried redstone circuit tick, called per server tick and world. */
    public static void tickCarriedProducts(ServerLevel level, ServerLevel pocket) {
        // Unlike the lookups below, this passes straight to SableProductDriver without a
        // loaded-mod check and without catching failures.
        SableProductDriver.tick(level, pocket);
    }

    /** Signal a carried block gives at the world position; 0 without Sable or on failure. */
    public static int carriedSignalAt(ServerLevel level, BlockPos worldPos, Direction worldDirection,
                                      boolean strong) {
        if (!PhysicsCompat.sableLoaded()) {
            return 0;
        }
        // Catching LinkageError as well as RuntimeException means a Sable class that fails to link
        // also reads as no signal, returning 0 rather than propagating into the redstone update.
        try {
            return SableProductDriver.signalAt(level, worldPos, worldDirection, strong);
        } catch (RuntimeException | LinkageError failed) {
            RCConfig.LOGGER.warn("[redstonecircuit] carried block lookup at {} failed: {}",
                    worldPos.toShortString(), failed.toString());
            return 0;
        }
    }

    /** Analogue strength a carried block offers at the world position; 0 without Sable or on failure. */
    public static int carriedAnalogAt(ServerLevel level, BlockPos worldPos, Direction worldDirection) {
        if (!PhysicsCompat.sableLoaded()) {
            return 0;
        }
        try {
            // Same pattern as carriedSignalAt but without the strong/weak flag; any failure yields
            // an analogue strength of 0.
            return SableProductDriver.analogAt(level, worldPos, worldDirection);
        } catch (RuntimeException | LinkageError failed) {
            // A null position is logged as "?" so the warning itself cannot fail.
            RCConfig.LOGGER.warn("[redstonecircuit] carried analogue lookup at {} failed: {}",
                    worldPos == null ? "?" : worldPos.toShortString(), failed.toString());
            return 0;
        }
    }

    /** Producing branch. Returns false without Sable or when the placement is refused. */
    public static boolean placeSingleBlockStructure(
            ServerLevel level, BlockPos drawnTarget, Direction out, ItemStack stack) {
        if (!PhysicsCompat.sableLoaded()) {
            return false;
        }
        // The refusal result passes through unchanged; no failure is caught here, so an exception
        // from the placement reaches the caller.
        return SablePlacerPlacement.place(level, drawnTarget, out, stack);
    }

    /** Diagnostic world purge, see {@link SableStorageRepair}; null without Sable. */
    public static String purgeHoldingChunk(ServerLevel level, int chunkX, int chunkZ) {
        if (!PhysicsCompat.sableLoaded()) {
            return null;
        }
        // One ChunkPos serves both as the purge target and as the subject of the returned
        // description text.
        ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
        return SableStorageRepair.purgeHoldingChunk(level, chunk).describe(chunk);
    }

    /** Registers the contraption hooks for the block type of a stored host. */
    public static void hostBlockStored(ServerLevel level, BlockPos pos, Block block) {
        if (!PhysicsCompat.createLoaded()) {
            return;
        }
        // Registration is keyed by block type, so each stored host block type registers its hooks
        // with both the movement hook and the carrier tool hook.
        MovementHostHook.register(block);
        CarrierToolHook.register(block);
    }

    // ------------------------------------------------------------------
    //  Carrier layer
    // ------------------------------------------------------------------

    public static CarrierPose renderPoseOf(Level level, CarrierId carrier, float partialTick) {
        // A null pose means no carrier pose is available because Sable is absent.
        if (!PhysicsCompat.sableLoaded()) {
            return null;
        }
        return CarrierResolver.renderPoseOf(level, carrier, partialTick);
    }

    // ------------------------------------------------------------------
    //  Diagnostics (/rc physics, /rc carrier)
    // ------------------------------------------------------------------

    public static List<String> physicsReport(ServerLevel level, BlockPos pos) {
        // Lines are appended in report order; if a step throws, the lines already gathered are
        // kept and one "diagnostics failed" line is added at the end.
        List<String> out = new ArrayList<>();
        try {
            out.add(PhysicsCompat.describe());
            out.add("target = " + pos.toShortString() + " in " + level.dimension().location());
            out.add("contraption hooks registered for " + MovementHostHook.registeredCount()
                    + " block type(s)");
            out.add("placed structure blocks on contraptions: "
                    + (MovementProductHook.installed()
                            ? "MOVABLE + plot protected while travelling"
                            : "not registered (Create missing, or the registration was refused)"));
            out.add("carried-tool hooks registered for " + CarrierToolHook.registeredCount()
                    + " block type(s)   (a right-click on a contraption block of one of those types "
                    + "reaches the carrier-side wrench / rotation rod)");
            out.addAll(CarrierToolHook.hookReport());

            // The block state at the target is read before the Sable check, so it appears in the
            // report either way.
            BlockState state = level.getBlockState(pos);
            out.add("worldState = " + state + (state.isAir() ? "   (AIR)" : ""));

            // Without Sable only the store is described, then the method returns early, skipping
            // the containing, sub-level and carrier sections.
            if (!PhysicsCompat.sableLoaded()) {
                out.add("Sable is not installed: no sub-level queries available.");
                out.addAll(SableReport.describeStore(level));
                return out;
            }
            // Each Sable section starts with a header line built by section, e.g. "---
            // getContaining semantics ---".
            out.add(section("getContaining semantics"));
            out.addAll(SableReport.describeContaining(level, pos));

            out.add(section("sub-levels, poses and the world->local->world round trip"));
            out.add(SableReport.summary(level, pos));
            out.addAll(SableReport.describeSubLevels(level, pos));

            out.add(section("store (what the carrier layer has to move)"));
            out.addAll(SableReport.describeStore(level));

            out.add(section("carriers (what is riding a moving structure right now)"));
            out.addAll(CarrierDiagnostics.describe(level, pos));
        } catch (RuntimeException | LinkageError failed) {
            RCConfig.LOGGER.warn("[redstonecircuit] /rc physics failed at {}", pos, failed);
            out.add("diagnostics failed: " + failed);
        }
        return out;
    }

    /**
     * Unlike physicsReport, a failure here discards any partial output and returns a single-line
     * immutable list.
     */
    public static List<String> carrierReport(ServerLevel level) {
        try {
            List<String> out = new ArrayList<>(CarrierDiagnostics.describe(level, null));
            out.addAll(CarrierDiagnostics.solveFailures());
            out.add(section("sable accounting"));
            // accountingReport has its own catch, so a failure there becomes a line inside this
            // report instead of aborting it.
            out.addAll(accountingReport(level));
            return out;
        } catch (RuntimeException | LinkageError failed) {
            RCConfig.LOGGER.warn("[redstonecircuit] /rc carrier failed", failed);
            return List.of("carrier diagnostics failed: " + failed);
        }
    }

    // ------------------------------------------------------------------
    //  Sable container accounting
    // ------------------------------------------------------------------

    /** The accounting section of {@code /rc carrier}. */
    public static List<String> accountingReport(ServerLevel level) {
        // Without Sable the report is one explanatory line; with Sable it lists the observed
        // container count, the described levels, fixed notes and the provisional count.
        List<String> out = new ArrayList<>();
        try {
            if (!PhysicsCompat.sableLoaded()) {
                out.add("sable accounting: not applicable (Sable is not installed; a Create "
                        + "contraption is accounted for by its own MovementBehaviour)");
                return out;
            }
            out.add("sable accounting: containersObserved="
                    + SableSubLevelAccounting.observedContainerCount()
                    + " levels=" + SableSubLevelAccounting.describedLevels());
            out.add("  onSubLevelAdded reconciles a sub-level that was already on disk when the "
                    + "world loaded; onSubLevelRemoved releases its hosts to their recorded "
                    + "origins");
            out.add("  (the orphan sweep every 40 ticks is unchanged and remains the backstop)");
            // The provisional count reports claims not yet filed under a contraption entity UUID;
            // per the message, 0 means every claim has a real UUID.
            out.add("provisional identities waiting for a contraption entity: "
                    + CarrierResolver.provisionalCount()
                    + "   (0 = every claim is filed under a real entity UUID)");
            return out;
        } catch (RuntimeException | LinkageError failed) {
            RCConfig.LOGGER.warn("[redstonecircuit] /rc carrier accounting report failed", failed);
            return List.of("sable accounting failed: " + failed);
        }
    }

    /**
     * Delegates without a loaded-mod check or a catch.
     */
    public static void clearProvisional() {
        CarrierResolver.clearProvisional();
    }

    /** Describes a carrier's provisional identity for the report. */
    public static String provisionalDescription(CarrierId carrier) {
        // A failed lookup is turned into a parenthesised message so the caller still gets a
        // printable line.
        try {
            return CarrierResolver.describeProvisional(carrier);
        } catch (RuntimeException | LinkageError failed) {
            return "(provisional lookup failed: " + failed + ")";
        }
    }

    /**
     * Wraps a title in dashes, e.g. "store" becomes "--- store ---".
     */
    private static String section(String title) {
        return "--- " + title + " ---";
    }
}
