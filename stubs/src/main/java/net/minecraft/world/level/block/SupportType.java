// Stand-in for Minecraft's net.minecraft.world.level.block.SupportType (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

// How much of a face a block must cover to hold something: the whole face, its centre, or its rim.
public enum SupportType {
    FULL, CENTER, RIGID;

    public boolean isSupporting(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        // The rectangles (in the face's two other axes) of the boxes that reach the face.
        Direction.Axis axis = face.getAxis();
        Direction.Axis u = axis == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X;
        Direction.Axis v = axis == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z;
        List<double[]> rects = new ArrayList<>();
        for (AABB box : state.getCollisionShape(level, pos).toAabbs()) {
            boolean reaches = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? box.max(axis) >= 1.0 : box.min(axis) <= 0.0;
            if (reaches) rects.add(new double[] {box.min(u), box.min(v), box.max(u), box.max(v)});
        }
        return switch (this) {
            case FULL -> covers(rects, 0, 0, 1, 1);
            case CENTER -> covers(rects, 7 / 16.0, 7 / 16.0, 9 / 16.0, 9 / 16.0);
            case RIGID -> covers(rects, 0, 0, 1, 2 / 16.0) && covers(rects, 0, 14 / 16.0, 1, 1)
                    && covers(rects, 0, 0, 2 / 16.0, 1) && covers(rects, 14 / 16.0, 0, 1, 1);
        };
    }

    // Whether the rectangles cover the area (checked at the centre of every cell between edges).
    private static boolean covers(List<double[]> rects, double u0, double v0, double u1, double v1) {
        List<Double> us = new ArrayList<>(List.of(u0, u1)), vs = new ArrayList<>(List.of(v0, v1));
        for (double[] r : rects) {
            if (r[0] > u0 && r[0] < u1) us.add(r[0]);
            if (r[2] > u0 && r[2] < u1) us.add(r[2]);
            if (r[1] > v0 && r[1] < v1) vs.add(r[1]);
            if (r[3] > v0 && r[3] < v1) vs.add(r[3]);
        }
        double[] su = us.stream().mapToDouble(Double::doubleValue).distinct().sorted().toArray();
        double[] sv = vs.stream().mapToDouble(Double::doubleValue).distinct().sorted().toArray();
        for (int i = 0; i + 1 < su.length; i++)
            for (int j = 0; j + 1 < sv.length; j++) {
                double cu = (su[i] + su[i + 1]) / 2, cv = (sv[j] + sv[j + 1]) / 2;
                boolean hit = false;
                for (double[] r : rects) if (cu >= r[0] && cu <= r[2] && cv >= r[1] && cv <= r[3]) { hit = true; break; }
                if (!hit) return false;
            }
        return true;
    }
}
