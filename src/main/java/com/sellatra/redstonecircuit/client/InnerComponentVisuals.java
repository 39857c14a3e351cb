/*
 * Converts one slot's inner component into a Visual for client-side rendering, made of a block
 * state, a transform matrix and an RGB tint. The entry point, of, first asks placementFor for a
 * Placement that fixes the model, facing, tilt and shown state. It then passes that placement to
 * stateOf for the block state, to tilt for the matrix, and the slot to tintOf for the colour.
 * Repeater locking reads neighbouring slots only when the neighbours also implement
 * NeighbourSlots; any other kind is replaced by NO_SLOTS, which reports nothing. Every untilted
 * visual receives the same shared identity matrix.
 */
package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.block.ClockBlock;
import com.sellatra.redstonecircuit.block.ControllerBlock;
import com.sellatra.redstonecircuit.block.ExtenderBlock;
import com.sellatra.redstonecircuit.block.SyncTorchBlock;
import com.sellatra.redstonecircuit.block.TransformerBlock;
import com.sellatra.redstonecircuit.block.TriggerBlock;
import com.sellatra.redstonecircuit.data.ComparatorMode;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.PowerEnvironment;
import com.sellatra.redstonecircuit.logic.PowerSolver;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.RedstoneTorchBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.RedstoneSide;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Turns an inner component into the block state, transform and tint it is rendered with.
 *
 * <p>{@link #placementFor} decides the model, facing and rotation; {@link #stateOf} builds the block
 * state for that placement; {@link #tintOf} supplies the wire colour, which no block state carries.
 */
@OnlyIn(Dist.CLIENT)
final class InnerComponentVisuals {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private InnerComponentVisuals() {}

    /**
     * The model a component is rendered as.
     */
    enum Model { WIRE, REPEATER, RETAINING_REPEATER, DOUBLE_REPEATER, DOUBLE_RETAINING_REPEATER, COMPARATOR, TORCH, WALL_TORCH, LEVER, BUTTON, CONTROLLER, TRANSFORMER, CLOCK, EXTENDER, SYNC_TORCH, TRIGGER, NONE }

    /**
     * Which model a component uses, how it is oriented, and the state shown on it.
     *
     * <p>{@code locked} is only set on repeaters. {@code face} is only set on levers and buttons,
     * {@code wireSides} only on wire.
     */
    record Placement(Model model, Direction facing, @Nullable AttachFace face, float tilt, boolean lit, boolean locked,
                     int delay, boolean subtract, Set<Direction> wireSides) {
        @Nullable
        public AttachFace face() {
            return face;
        }
    }

    /**
     * Identity matrix that tilt returns for a zero angle, so this one instance is shared by every
     * Visual without a tilt.
     */
    private static final Matrix4f NO_TILT = new Matrix4f();

    /**
     * The block state to render, with its transform and RGB tint.
     */
    record Visual(BlockState state, Matrix4f transform, float red, float green, float blue) {
    }

    /**
     * Neighbours that can also report the slot on each face, which repeater locking depends on.
     */
    @FunctionalInterface
    interface NeighbourSlots extends InnerComponentModel.Neighbours {
        /**
         * The slot on the given face, or null when that face holds none. The default methods are
         * derived from it, so a lambda implementing this method alone is a complete
         * NeighbourSlots.
         */
        @Nullable Slot slotOn(Direction face);

        /**
         * The vanilla diode adjacent on a face, if any.
         */
        default PowerEnvironment.@Nullable VanillaDiode vanillaDiodeOn(Direction face) { return null; }

        /**
         * A face holds a component exactly when slotOn reports a slot there.
         */
        @Override
        default boolean holdsComponent(Direction face) {
            return slotOn(face) != null;
        }
    }

    /**
     * Reports no slot on any face, and through the defaults no vanilla diode and no component
     * either, so heldBySide finds nothing that could lock against it.
     */
    private static final NeighbourSlots NO_SLOTS = face -> null;

    /**
     * The model and appearance for a slot, or {@code null} if it has none.
     */
    @Nullable
    static Visual of(Slot slot, InnerComponentModel.Neighbours neighbours) {
        // slot.type must be non-null, because placementFor switches on it and a switch on a null
        // enum throws NullPointerException. A null placement comes from the default branch and
        // means the type has nothing to draw.
        var placement = placementFor(slot, neighbours);
        if (placement == null || placement.model() == Model.NONE) {
            return null;
        }
        // stateOf yields null only for Model.NONE, which the check above already turns away.
        BlockState state = stateOf(placement, slot);
        if (state == null) {
            return null;
        }
        // White for any non-wire type, so only redstone wire and superconductor are coloured.
        float[] tint = tintOf(slot);
        return new Visual(state, tilt(placement.tilt()), tint[0], tint[1], tint[2]);
    }

    /**
     * Maps the component type to a Placement. Diodes, triggers, controllers, transformers, clocks
     * and extenders share one vertical rule: an UP or DOWN facing keeps the SOUTH model and tilts
     * it about X, +90 degrees for DOWN and -90 for UP, while a horizontal facing is used as is
     * with no tilt.
     */
    @Nullable
    static Placement placementFor(Slot slot, InnerComponentModel.Neighbours neighbours) {
        // Neighbours that cannot report slots see no slots, so they never lock a repeater.
        NeighbourSlots slots = neighbours instanceof NeighbourSlots named ? named : NO_SLOTS;
        return switch (slot.type) {
            case DUST, SUPERCONDUCTOR -> {
                // A side is drawn as connected only when the wire emits toward it and a component
                // is there. For example, a wire emitting north and east with a component only to
                // the east gets {EAST}. The NORTH facing and delay 1 given to the Placement are
                // placeholders, because stateOf ignores both for WIRE.
                Set<Direction> lead = EnumSet.noneOf(Direction.class);
                for (Direction face : Direction.Plane.HORIZONTAL) {
                    if (PowerSolver.emitsToward(slot, face) && neighbours.holdsComponent(face)) {
                        lead.add(face);
                    }
                }
                yield new Placement(Model.WIRE, Direction.NORTH, null, 0.0f, false, false, 1, false, lead);
            }
            // RepeaterBlock.DELAY accepts only 1 to 4, so the slot's delay is clamped before it
            // reaches the block state.
            case REPEATER -> diode(slot, Model.REPEATER, clampDelay(slot.delay), false, slots);
            case RETAINING_REPEATER -> diode(slot, Model.RETAINING_REPEATER, clampDelay(slot.delay), false, slots);
            case DOUBLE_REPEATER -> diode(slot, Model.DOUBLE_REPEATER, clampDelay(slot.delay), false, slots);
            case DOUBLE_RETAINING_REPEATER ->
                    diode(slot, Model.DOUBLE_RETAINING_REPEATER, clampDelay(slot.delay), false, slots);
            // A comparator has no delay, so 1 is passed only to fill the field. Its subtract flag
            // comes from the slot's mode.
            case COMPARATOR -> {
                boolean subtract = slot.mode == ComparatorMode.SUBTRACT;
                yield diode(slot, Model.COMPARATOR, 1, subtract, slots);
            }
            case TORCH -> torch(slot);
            case LEVER -> attached(Model.LEVER, slot);
            case BUTTON -> attached(Model.BUTTON, slot);
            case TRIGGER -> {
                // Same vertical rule as the diodes: DOWN tilts the SOUTH model +90 degrees about X
                // and UP tilts it -90.
                if (slot.facing.getAxis() == Direction.Axis.Y) {
                    float tilt = slot.facing == Direction.DOWN ? 90.0f : -90.0f;
                    yield new Placement(Model.TRIGGER, Direction.SOUTH, null, tilt, slot.power > 0, false, 1, false, Set.of());
                }
                yield new Placement(Model.TRIGGER, slot.facing, null, 0.0f, slot.power > 0, false, 1, false, Set.of());
            }
            case CONTROLLER -> {
                // Vertical facings use the SOUTH model tipped about X onto the floor or ceiling.
                if (slot.facing.getAxis() == Direction.Axis.Y) {
                    float tilt = slot.facing == Direction.DOWN ? 90.0f : -90.0f;
                    yield new Placement(Model.CONTROLLER, Direction.SOUTH, null, tilt, slot.power > 0, false, 1, false, Set.of());
                }
                yield new Placement(Model.CONTROLLER, slot.facing, null, 0.0f, slot.power > 0, false, 1, false, Set.of());
            }
            case TRANSFORMER -> {
                if (slot.facing.getAxis() == Direction.Axis.Y) {
                    float tilt = slot.facing == Direction.DOWN ? 90.0f : -90.0f;
                    yield new Placement(Model.TRANSFORMER, Direction.SOUTH, null, tilt, slot.power > 0, false, 1, false, Set.of());
                }
                yield new Placement(Model.TRANSFORMER, slot.facing, null, 0.0f, slot.power > 0, false, 1, false, Set.of());
            }
            case CLOCK -> {
                if (slot.facing.getAxis() == Direction.Axis.Y) {
                    float tilt = slot.facing == Direction.DOWN ? 90.0f : -90.0f;
                    yield new Placement(Model.CLOCK, Direction.SOUTH, null, tilt, slot.power > 0, false, 1, false, Set.of());
                }
                yield new Placement(Model.CLOCK, slot.facing, null, 0.0f, slot.power > 0, false, 1, false, Set.of());
            }
            case EXTENDER -> {
                if (slot.facing.getAxis() == Direction.Axis.Y) {
                    float tilt = slot.facing == Direction.DOWN ? 90.0f : -90.0f;
                    yield new Placement(Model.EXTENDER, Direction.SOUTH, null, tilt, slot.power > 0, false, 1, false, Set.of());
                }
                yield new Placement(Model.EXTENDER, slot.facing, null, 0.0f, slot.power > 0, false, 1, false, Set.of());
            }
            // There is no vertical branch here, so the facing goes straight to the block state
            // even when it is UP or DOWN, always with no tilt.
            case SYNC_TORCH ->
                new Placement(Model.SYNC_TORCH, slot.facing, null, 0.0f, slot.power > 0, false, 1, false, Set.of());
            // Reaching this branch makes of return null.
            default -> null;
        };
    }

    /**
     * lit follows output power, so a power of 0 shows the diode off and anything above 0 shows it
     * on.
     */
    private static Placement diode(Slot slot, Model model, int delay, boolean subtract, NeighbourSlots slots) {
        // The comparator has no lock, so it never reports one regardless of what sits beside it.
        boolean lit = slot.power > 0;
        // The model check comes first and short-circuits, so for a comparator neither
        // isRoutingLocked nor heldBySide is called. Otherwise either the slot's own routing lock
        // or a held side is enough to show the lock.
        boolean locked = model != Model.COMPARATOR && (slot.isRoutingLocked() || heldBySide(slot, slots));
        if (slot.facing.getAxis() == Direction.Axis.Y) {
            float tilt = slot.facing == Direction.DOWN ? 90.0f : -90.0f;
            return new Placement(model, Direction.SOUTH, null, tilt, lit, locked, delay, subtract, Set.of());
        }
        return new Placement(model, slot.facing, null, 0.0f, lit, locked, delay, subtract, Set.of());
    }

    /**
     * The repeater's own side-lock, from the same {@link PowerSolver#lockSides} that runs the logic.
     */
    private static boolean heldBySide(Slot slot, NeighbourSlots slots) {
        // Only repeater types check their sides. Any other type is never side-held.
        if (!slot.type.isRepeater()) {
            return false;
        }
        // Each side returned by lockSides is tried, first against the mod slot there and then
        // against a vanilla diode there. The first one found to hold toward that side locks the
        // repeater.
        for (Direction side : PowerSolver.lockSides(slot.facing)) {
            if (PowerSolver.holdsToward(slots.slotOn(side), side)
                    || PowerSolver.holdsToward(slots.vanillaDiodeOn(side), side)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A torch: standing for DOWN, standing turned half over for UP, otherwise on the wall facing away
     * from {@code slot.facing}.
     */
    private static Placement torch(Slot slot) {
        boolean lit = slot.power > 0;
        // A torch facing DOWN stands upright on the floor with no tilt.
        if (slot.facing == Direction.DOWN) {
            return new Placement(Model.TORCH, Direction.NORTH, null, 0.0f, lit, false, 1, false, Set.of());
        }
        if (slot.facing == Direction.UP) {
            // For UP the same standing torch is turned 180 degrees about X, so it hangs upside
            // down from the ceiling.
            return new Placement(Model.TORCH, Direction.NORTH, null, 180.0f, lit, false, 1, false, Set.of());
        }
        // The wall torch faces away from its mount, so a slot facing EAST gives a WALL_TORCH
        // facing WEST.
        return new Placement(Model.WALL_TORCH, slot.facing.getOpposite(), null, 0.0f, lit, false, 1, false, Set.of());
    }

    /**
     * A lever or button: on the floor for DOWN, the ceiling for UP, otherwise on the wall facing away
     * from {@code slot.facing}.
     */
    private static Placement attached(Model model, Slot slot) {
        // Levers and buttons show their switched state, slot.powered, rather than their output
        // power.
        boolean on = slot.powered;
        if (slot.facing == Direction.DOWN) {
            return new Placement(model, Direction.NORTH, AttachFace.FLOOR, 0.0f, on, false, 1, false, Set.of());
        }
        if (slot.facing == Direction.UP) {
            return new Placement(model, Direction.NORTH, AttachFace.CEILING, 0.0f, on, false, 1, false, Set.of());
        }
        // On a wall the facing is reversed, as for the torch, so a slot facing NORTH gives a lever
        // or button facing SOUTH on the WALL face.
        return new Placement(model, slot.facing.getOpposite(), AttachFace.WALL, 0.0f, on, false, 1, false, Set.of());
    }

    /**
     * The block state a placement is rendered from, or {@code null} for {@link Model#NONE}.
     */
    @Nullable
    private static BlockState stateOf(Placement placement, Slot slot) {
        return switch (placement.model()) {
            case WIRE -> {
                // RedStoneWireBlock.POWER takes 0 to 15, so slot.power goes through
                // PowerSolver.clamp before it is set.
                BlockState state = Blocks.REDSTONE_WIRE.defaultBlockState()
                        .setValue(RedStoneWireBlock.POWER, PowerSolver.clamp(slot.power));
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    // Only the sides chosen in placementFor are drawn as connected.
                    RedstoneSide shape = placement.wireSides().contains(side)
                            ? RedstoneSide.SIDE
                            : RedstoneSide.NONE;
                    // All four horizontal sides are set explicitly, so the wire's shape depends
                    // only on wireSides and not on the default state.
                    state = state.setValue(RedStoneWireBlock.PROPERTY_BY_DIRECTION.get(side), shape);
                }
                yield state;
            }
            case REPEATER -> repeaterState(Blocks.REPEATER, placement);
            case RETAINING_REPEATER -> repeaterState(RCRegistry.RETAINING_REPEATER.get(), placement);
            case DOUBLE_REPEATER -> repeaterState(RCRegistry.DOUBLE_REPEATER.get(), placement);
            case DOUBLE_RETAINING_REPEATER -> repeaterState(RCRegistry.DOUBLE_RETAINING_REPEATER.get(), placement);
            // Written in full because the imported ComparatorMode is the mod's own enum, while the
            // block property needs the vanilla one of the same name.
            case COMPARATOR -> Blocks.COMPARATOR.defaultBlockState()
                    .setValue(DiodeBlock.FACING, placement.facing())
                    .setValue(DiodeBlock.POWERED, placement.lit())
                    .setValue(ComparatorBlock.MODE, placement.subtract()
                            ? net.minecraft.world.level.block.state.properties.ComparatorMode.SUBTRACT
                            : net.minecraft.world.level.block.state.properties.ComparatorMode.COMPARE);
            case TORCH -> Blocks.REDSTONE_TORCH.defaultBlockState()
                    .setValue(RedstoneTorchBlock.LIT, placement.lit());
            case WALL_TORCH -> Blocks.REDSTONE_WALL_TORCH.defaultBlockState()
                    .setValue(WallTorchBlock.FACING, placement.facing())
                    .setValue(RedstoneTorchBlock.LIT, placement.lit());
            // face() is non-null here because attached always sets it for LEVER and BUTTON.
            case LEVER -> Blocks.LEVER.defaultBlockState()
                    .setValue(FaceAttachedHorizontalDirectionalBlock.FACE, placement.face())
                    .setValue(FaceAttachedHorizontalDirectionalBlock.FACING, placement.facing())
                    .setValue(LeverBlock.POWERED, placement.lit());
            // Every button is drawn as a stone button.
            case BUTTON -> Blocks.STONE_BUTTON.defaultBlockState()
                    .setValue(FaceAttachedHorizontalDirectionalBlock.FACE, placement.face())
                    .setValue(FaceAttachedHorizontalDirectionalBlock.FACING, placement.facing())
                    .setValue(ButtonBlock.POWERED, placement.lit());
            case CONTROLLER -> RCRegistry.CONTROLLER.get().defaultBlockState()
                    .setValue(ControllerBlock.FACING, placement.facing())
                    .setValue(ControllerBlock.LIT, placement.lit());
            case TRANSFORMER -> RCRegistry.TRANSFORMER.get().defaultBlockState()
                    .setValue(TransformerBlock.FACING, placement.facing())
                    .setValue(TransformerBlock.LIT, placement.lit());
            case CLOCK -> RCRegistry.CLOCK.get().defaultBlockState()
                    .setValue(ClockBlock.FACING, placement.facing())
                    .setValue(ClockBlock.LIT, placement.lit());
            case EXTENDER -> RCRegistry.EXTENDER.get().defaultBlockState()
                    .setValue(ExtenderBlock.FACING, placement.facing())
                    .setValue(ExtenderBlock.LIT, placement.lit());
            case SYNC_TORCH -> RCRegistry.SYNC_TORCH.get().defaultBlockState()
                    .setValue(SyncTorchBlock.FACING, placement.facing())
                    .setValue(SyncTorchBlock.LIT, placement.lit());
            // FACE is fixed to FLOOR. A vertical trigger is instead handled by the tilt that
            // placementFor gave it, together with the SOUTH facing.
            case TRIGGER -> RCRegistry.TRIGGER.get().defaultBlockState()
                    .setValue(TriggerBlock.FACE, AttachFace.FLOOR)
                    .setValue(TriggerBlock.FACING, placement.facing())
                    .setValue(TriggerBlock.POWERED, placement.lit())
                    // The input indicator is always shown off.
                    .setValue(TriggerBlock.INPUT, false);
            case NONE -> null;
        };
    }

    /**
     * Used by all four repeater models. Each block passed in must carry the vanilla FACING,
     * POWERED, DELAY and LOCKED properties, because setValue fails on any property the block
     * lacks.
     */
    private static BlockState repeaterState(Block block, Placement placement) {
        return block.defaultBlockState()
                .setValue(DiodeBlock.FACING, placement.facing())
                .setValue(DiodeBlock.POWERED, placement.lit())
                .setValue(RepeaterBlock.DELAY, placement.delay())
                .setValue(RepeaterBlock.LOCKED, placement.locked());
    }

    /**
     * Rotates about the X axis through the block's centre. It moves the centre to the origin,
     * rotates, then moves it back, so the model stays inside its own cell. For example, 90 degrees
     * turns a SOUTH-facing model to face down.
     */
    private static Matrix4f tilt(float degrees) {
        if (degrees == 0.0f) {
            return NO_TILT;
        }
        return new Matrix4f()
                .translate(0.5f, 0.5f, 0.5f)
                .rotateX((float) Math.toRadians(degrees))
                .translate(-0.5f, -0.5f, -0.5f);
    }

    /**
     * Non-wire components get a multiplier of 1 on each channel, which leaves their texture
     * unchanged.
     */
    private static float[] tintOf(Slot slot) {
        if (slot.type != ComponentType.DUST && slot.type != ComponentType.SUPERCONDUCTOR) {
            return new float[]{1.0f, 1.0f, 1.0f};
        }
        // Only the red, green and blue bytes of the ARGB colour are used, each divided by 255, so
        // 0xFFFF0000 becomes (1, 0, 0). Alpha is dropped.
        int argb = InnerComponentModel.wireColor(slot.type, slot.power);
        return new float[]{
                ((argb >> 16) & 0xFF) / 255.0f,
                ((argb >> 8) & 0xFF) / 255.0f,
                (argb & 0xFF) / 255.0f
        };
    }

    /**
     * Keeps a delay within 1 to 4, so 0 becomes 1, 7 becomes 4, and 3 stays 3.
     */
    private static int clampDelay(int delay) {
        return Math.max(1, Math.min(4, delay));
    }
}
