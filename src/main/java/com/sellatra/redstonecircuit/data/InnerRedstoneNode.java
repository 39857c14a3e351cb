package com.sellatra.redstonecircuit.data;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * What the store keeps for one host position: the component standing in it, or nothing.
 */
public final class InnerRedstoneNode {
    private static final String COMPONENT = "component";

    @Nullable
    private Slot slot;

    public InnerRedstoneNode() {
    }

    private InnerRedstoneNode(@Nullable Slot slot) {
        this.slot = slot;
    }

    /** A node holding a fresh component of {@code type}. */
    public static InnerRedstoneNode of(ComponentType type) {
        return new InnerRedstoneNode(new Slot(type));
    }

    /** The live component; changes to it are changes to the node. */
    @Nullable
    public Slot slot() {
        return slot;
    }

    public void setSlot(@Nullable Slot slot) {
        this.slot = slot;
    }

    public boolean isEmpty() {
        return slot == null;
    }

    /** The component sits under {@code "component"}; an empty node saves an empty tag. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (slot != null) {
            CompoundTag component = new CompoundTag();
            slot.save(component);
            tag.put(COMPONENT, component);
        }
        return tag;
    }

    /** Never null: a tag without a component gives an empty node. */
    public static InnerRedstoneNode load(CompoundTag tag) {
        if (tag == null || !tag.contains(COMPONENT)) return new InnerRedstoneNode();
        return new InnerRedstoneNode(Slot.load(tag.getCompound(COMPONENT)));
    }
}
