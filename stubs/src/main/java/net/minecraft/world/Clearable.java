// Stand-in for Minecraft's net.minecraft.world.Clearable (plain replacement: only what redstonecircuit calls).
package net.minecraft.world;

import javax.annotation.Nullable;

/** Something whose contents can be emptied without dropping them. */
public interface Clearable {
    void clearContent();

    static void tryClear(@Nullable Object object) {
        if (object instanceof Clearable clearable) clearable.clearContent();
    }
}
