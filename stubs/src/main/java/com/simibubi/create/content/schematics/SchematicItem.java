// Stand-in for Create's com.simibubi.create.content.schematics.SchematicItem (plain replacement: the schematic item and its file loading).
package com.simibubi.create.content.schematics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.foundation.utility.CreatePaths;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** A schematic: names a file (and its owner's upload folder), and carries where and how it is placed. */
public class SchematicItem extends Item {
    private static final SchematicItem SCHEMATIC = new SchematicItem(new Item.Properties());

    public SchematicItem(Item.Properties properties) {
        super(properties);
    }

    /** A schematic stack for {@code owner}'s uploaded file {@code schematic}. */
    public static ItemStack create(Level level, String schematic, String owner) {
        ItemStack stack = new ItemStack(SCHEMATIC);
        stack.set(AllDataComponents.SCHEMATIC_FILE, schematic);
        stack.set(AllDataComponents.SCHEMATIC_OWNER, owner);
        return stack;
    }

    /** The rotation and mirror the stack is placed with. */
    public static StructurePlaceSettings getSettings(ItemStack blueprint) {
        StructurePlaceSettings settings = new StructurePlaceSettings();
        settings.setRotation(blueprint.getOrDefault(AllDataComponents.SCHEMATIC_ROTATION, Rotation.NONE));
        settings.setMirror(blueprint.getOrDefault(AllDataComponents.SCHEMATIC_MIRROR, Mirror.NONE));
        return settings;
    }

    /**
     * Reads the stack's file: on a server from {@code uploaded/<owner>/<file>}, on a client from the local schematics
     * folder. A name that leaves its folder, or an unreadable file, gives an empty template.
     */
    public static StructureTemplate loadSchematic(Level level, ItemStack blueprint) {
        StructureTemplate template = new StructureTemplate();
        String schematic = blueprint.getOrDefault(AllDataComponents.SCHEMATIC_FILE, "");
        String owner = blueprint.getOrDefault(AllDataComponents.SCHEMATIC_OWNER, "");
        if (!schematic.endsWith(".nbt")) {
            return template;
        }
        Path dir = level.isClientSide ? CreatePaths.SCHEMATICS_DIR : CreatePaths.UPLOADED_SCHEMATICS_DIR;
        Path file = (level.isClientSide ? dir.resolve(schematic) : dir.resolve(owner).resolve(schematic)).normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
            return template;
        }
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            template.load(level.holderLookup(Registries.BLOCK), tag);
        } catch (IOException e) {
            // an unreadable file stays an empty template
        }
        return template;
    }
}
