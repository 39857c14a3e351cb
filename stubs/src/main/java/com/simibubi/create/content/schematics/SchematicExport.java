// Stand-in for Create's com.simibubi.create.content.schematics.SchematicExport (plain replacement: writes a region as a structure .nbt file).
package com.simibubi.create.content.schematics;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.Nullable;

public class SchematicExport {
    /** What was written: the file, its name, and the box (origin and size) it holds. */
    public record SchematicExportResult(Path file, String fileName, BlockPos origin, BlockPos bounds) {
    }

    /**
     * Saves the box between the two corners (air left out) as a compressed structure file in {@code dir}. Without
     * {@code overwrite} a free name is chosen. Null when the file cannot be written.
     */
    @Nullable
    public static SchematicExportResult saveSchematic(Path dir, String fileName, boolean overwrite, Level level,
                                                      BlockPos first, BlockPos second) {
        BoundingBox box = BoundingBox.fromCorners(first, second);
        BlockPos origin = new BlockPos(box.minX(), box.minY(), box.minZ());
        BlockPos bounds = new BlockPos(box.getXSpan(), box.getYSpan(), box.getZSpan());
        StructureTemplate structure = new StructureTemplate();
        structure.fillFromWorld(level, origin, bounds, true, Blocks.AIR);
        // Create also turns structure voids in the saved data into air before writing; this stub
        // saves the template as captured.
        CompoundTag data = structure.save(new CompoundTag());

        String base = fileName.isEmpty() ? "schematic" : fileName;
        if (base.endsWith(".nbt")) {
            base = base.substring(0, base.length() - 4);
        }
        String name = base + ".nbt";
        if (!overwrite) {
            for (int i = 1; Files.exists(dir.resolve(name)); i++) {
                name = base + "_" + i + ".nbt";
            }
        }
        Path file = dir.resolve(name).toAbsolutePath();
        try {
            Files.createDirectories(dir);
            Files.deleteIfExists(file);
            try (OutputStream out = Files.newOutputStream(file)) {
                NbtIo.writeCompressed(data, out);
            }
            return new SchematicExportResult(file, name, origin, bounds);
        } catch (IOException e) {
            return null;
        }
    }
}
