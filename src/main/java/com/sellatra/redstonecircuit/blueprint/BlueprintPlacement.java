package com.sellatra.redstonecircuit.blueprint;

import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.ClockRule;
import com.sellatra.redstonecircuit.logic.ExtenderRule;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a saved blueprint back into an in-world build.
 *
 * <p>Everything in a blueprint is stored relative to its anchor. Placing it means transforming each
 * relative position through the mirror and rotation around the origin first, and only then
 * offsetting it by the chosen anchor.
 */
public final class BlueprintPlacement {

    private BlueprintPlacement() {
    }

    /** A section's component settings, already moved to world positions. */
    public record Budget(Map<BlockPos, Slot> nodes, Map<BlockPos, ClockRule.Setting> clocks,
            Map<BlockPos, ExtenderRule.Setting> extenders) {

        public boolean isEmpty() {
            return nodes.isEmpty() && clocks.isEmpty() && extenders.isEmpty();
        }

        public int size() {
            return nodes.size() + clocks.size() + extenders.size();
        }
    }

    /** Re-project a blueprint-relative position through rotation, mirror and anchor. */
    public static BlockPos toWorld(BlockPos anchor, Rotation rotation, Mirror mirror, BlockPos relative) {
        // Mirror and rotation are applied around BlockPos.ZERO, and the anchor is added only
        // afterwards; adding it first would rotate the anchor too. Example: relative (1,0,2) with
        // CLOCKWISE_90 and no mirror gives (-2,0,1), and anchor (10,64,10) then gives (8,64,11).
        return anchor.offset(StructureTemplate.transform(relative, mirrorOrNone(mirror), rotationOrNone(rotation),
                BlockPos.ZERO));
    }

    /** Re-project a facing the same way: mirror first, then rotation. */
    public static Direction toWorldDirection(Direction direction, Rotation rotation, Mirror mirror) {
        // Must use the same order as positions, mirror then rotation. The order matters: NORTH
        // under LEFT_RIGHT then CLOCKWISE_90 becomes WEST, but rotating first gives EAST.
        return rotationOrNone(rotation).rotate(mirrorOrNone(mirror).mirror(direction));
    }

    /** Re-project a component's facing and forced sides. */
    public static Slot toWorldSlot(Slot slot, Rotation rotation, Mirror mirror) {
        // Directions are read from the original slot and written into the copy's cleared sets.
        Slot out = slot.copy();
        out.facing = toWorldDirection(slot.facing, rotation, mirror);
        out.forcedOn.clear();
        for (Direction d : slot.forcedOn) {
            out.forcedOn.add(toWorldDirection(d, rotation, mirror));
        }
        out.forcedOff.clear();
        for (Direction d : slot.forcedOff) {
            out.forcedOff.add(toWorldDirection(d, rotation, mirror));
        }
        return out;
    }

    /**
     * Build the full budget of one section placed at this spot.
     *
     * <p>Entries outside the section's box are skipped.
     */
    public static Budget budget(BlueprintComponents.Section section, BlockPos anchor, Rotation rotation, Mirror mirror) {
        Vec3i box = section.size();

        Map<BlockPos, Slot> nodes = new LinkedHashMap<>();
        for (BlueprintComponents.Node entry : section.nodes()) {
            // Entries outside the box on any axis are dropped without notice. If two entries share
            // a position, the later value wins but keeps the first one's place in iteration order.
            if (inside(box, entry.pos())) {
                nodes.put(toWorld(anchor, rotation, mirror, entry.pos()), toWorldSlot(entry.node().slot(), rotation, mirror));
            }
        }

        Map<BlockPos, ClockRule.Setting> clocks = new LinkedHashMap<>();
        for (BlueprintComponents.Clock entry : section.clocks()) {
            if (inside(box, entry.pos())) {
                clocks.put(toWorld(anchor, rotation, mirror, entry.pos()), entry.setting());
            }
        }

        Map<BlockPos, ExtenderRule.Setting> extenders = new LinkedHashMap<>();
        for (BlueprintComponents.Extender entry : section.extenders()) {
            if (inside(box, entry.pos())) {
                extenders.put(toWorld(anchor, rotation, mirror, entry.pos()), entry.setting());
            }
        }

        return new Budget(nodes, clocks, extenders);
    }

    /**
     * Each axis accepts 0 up to size minus one, so a zero-sized axis rejects every entry.
     */
    private static boolean inside(Vec3i box, BlockPos pos) {
        return pos.getX() >= 0 && pos.getX() < box.getX()
                && pos.getY() >= 0 && pos.getY() < box.getY()
                && pos.getZ() >= 0 && pos.getZ() < box.getZ();
    }

    /**
     * A null rotation or mirror means no change.
     */
    private static Rotation rotationOrNone(@Nullable Rotation rotation) {
        return rotation == null ? Rotation.NONE : rotation;
    }

    private static Mirror mirrorOrNone(@Nullable Mirror mirror) {
        return mirror == null ? Mirror.NONE : mirror;
    }
}
