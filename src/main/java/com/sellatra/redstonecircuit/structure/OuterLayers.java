package com.sellatra.redstonecircuit.structure;

import java.util.List;
import java.util.function.IntPredicate;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

/**
 * Flattens the six outer faces of a cell box into plain 2D grids.
 */
public final class OuterLayers {

    /** The six faces. */
    public static final List<Direction> FACES = List.of(
            Direction.WEST, Direction.EAST,
            Direction.DOWN, Direction.UP,
            Direction.NORTH, Direction.SOUTH
    );

    /**
     * One outer face as a grid of cells.
     *
     * <p>{@code firstRowCoordinate} plus {@code row * rowStride} converts a row back to a block
     * coordinate, so the grid can be walked without re-deriving the orientation.
     */
    public record Layer(
            Direction face, int layer, int rows, int columns, int[] cells,
            int firstRowCoordinate, int rowStride
    ) {
        /**
         * Copied so that later writes to the caller's array cannot change this layer.
         */
        public Layer {
            cells = cells.clone();
        }

        /** The cell at {@code row * columns + column}. */
        public int at(int row, int column) {
            // Row must lie in [0, rows) and column in [0, columns). A column past the end reads a
            // cell from the next row instead of failing.
            return cells[row * columns + column];
        }

        /** How many cells satisfy {@code matches}. */
        public int count(IntPredicate matches) {
            int found = 0;
            for (int cell : cells) {
                if (matches.test(cell)) {
                    found++;
                }
            }
            return found;
        }

        /** The block coordinate along the row axis of {@code row}. */
        public int rowCoordinate(int row) {
            // For example, side faces with sideY 4 store first 3 and stride -1, so row 0 is y 3
            // and row 3 is y 0. Up and down faces store 0 and 1, so row equals z.
            return firstRowCoordinate + row * rowStride;
        }
    }

    /**
     * Reads the outer layer of {@code sizePerAxis} on {@code face}. Side faces put the top layer in
     * row 0; the up and down faces put z = 0 in row 0.
     *
     * @param cells the cell array indexed by {@link #index}
     */
    public static Layer of(Vec3i sizePerAxis, IndexArray cells, Direction face) {
        // Each axis is raised to at least 1, so a zero or negative size still gives a one-cell
        // grid on layer 0. index() applies the same clamp.
        int sideX = Math.max(1, sizePerAxis.getX());
        int sideY = Math.max(1, sizePerAxis.getY());
        int sideZ = Math.max(1, sizePerAxis.getZ());
        boolean positive = face.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        return switch (face.getAxis()) {
            case X -> {
                // The negative face is slice 0, and the positive face is the last slice on the
                // axis.
                int layer = positive ? sideX - 1 : 0;
                int rows = sideY;
                int columns = sideZ;
                int[] grid = new int[rows * columns];
                for (int row = 0; row < rows; row++) {
                    // Rows run top down, so y is flipped here; rowCoordinate() undoes this with
                    // the -1 stride.
                    int y = sideY - 1 - row;
                    for (int column = 0; column < columns; column++) {
                        // On X faces the columns run along z.
                        grid[row * columns + column] = cells.get(index(sideX, sideZ, layer, y, column));
                    }
                }
                yield new Layer(face, layer, rows, columns, grid, sideY - 1, -1);
            }
            case Z -> {
                int layer = positive ? sideZ - 1 : 0;
                int rows = sideY;
                int columns = sideX;
                int[] grid = new int[rows * columns];
                for (int row = 0; row < rows; row++) {
                    int y = sideY - 1 - row;
                    for (int column = 0; column < columns; column++) {
                        // On Z faces the columns run along x.
                        grid[row * columns + column] = cells.get(index(sideX, sideZ, column, y, layer));
                    }
                }
                yield new Layer(face, layer, rows, columns, grid, sideY - 1, -1);
            }
            case Y -> {
                int layer = positive ? sideY - 1 : 0;
                int rows = sideZ;
                int columns = sideX;
                int[] grid = new int[rows * columns];
                for (int row = 0; row < rows; row++) {
                    for (int column = 0; column < columns; column++) {
                        // Rows are z taken directly, with no flip, which is why this layer stores
                        // 0 and 1.
                        grid[row * columns + column] = cells.get(index(sideX, sideZ, column, layer, row));
                    }
                }
                yield new Layer(face, layer, rows, columns, grid, 0, 1);
            }
        };
    }

    /** The flat cell index of {@code (x, y, z)}: x fastest, then z, then y. */
    public static int index(int sideX, int sideZ, int x, int y, int z) {
        // For example, with sideX 4 and sideZ 3, the cell (1, 2, 2) is 1 + 4 * (2 + 3 * 2) = 33.
        return x + Math.max(1, sideX) * (z + Math.max(1, sideZ) * y);
    }

    /** "+X", "-X", and so on. */
    public static String label(Direction face) {
        String axis = switch (face.getAxis()) {
            case X -> "X";
            case Z -> "Z";
            case Y -> "Y";
        };
        return (face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? "+" : "-") + axis;
    }

    /** The lower-case axis name, e.g. {@code x}. */
    public static String axisName(Direction face) {
        return switch (face.getAxis()) {
            case X -> "x";
            case Z -> "z";
            case Y -> "y";
        };
    }

    /** The row axis name: {@code z} for the up and down faces, {@code y} for the side faces. */
    public static String rowAxisName(Direction face) {
        return face.getAxis() == Direction.Axis.Y ? "z" : "y";
    }

    private OuterLayers() {
    }
}
