// Stand-in for Create's com.simibubi.create.foundation.utility.CreatePaths (plain replacement: the schematic folders under the game folder).
package com.simibubi.create.foundation.utility;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class CreatePaths {
    public static final Path SCHEMATICS_DIR = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize().resolve("schematics");
    public static final Path UPLOADED_SCHEMATICS_DIR = SCHEMATICS_DIR.resolve("uploaded");

    private CreatePaths() {
    }
}
