package com.sellatra.redstonecircuit.data;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * A host position and the component anchored there. {@link #slot} is {@code null} when the position holds no
 * component.
 */
public record HostEntry(BlockPos pos, @Nullable Slot slot) {

    /** An entry whose component has been removed. */
    public static HostEntry removed(BlockPos pos) {
        // A null slot marks the removal, so callers must check slot() before using it.
        return new HostEntry(pos, null);
    }

    @Nullable
    public Slot slot() {
        return slot;
    }
}
