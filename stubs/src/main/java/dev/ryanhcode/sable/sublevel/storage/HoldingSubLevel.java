// Stand-in for Sable's dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel (plain replacement: only what redstonecircuit calls).
package dev.ryanhcode.sable.sublevel.storage;

import net.minecraft.nbt.CompoundTag;

/** An unloaded sub-level: where it is filed and its saved data. */
public record HoldingSubLevel(SubLevelPointer pointer, CompoundTag data) {
}
