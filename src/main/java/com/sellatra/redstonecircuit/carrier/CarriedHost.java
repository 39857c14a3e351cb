/*
 * An immutable record of one slot a carrier has picked up: where it came from, where it sits
 * inside the carrier, and where it is now. Each transition returns a new record. captured starts
 * unlanded at the origin; releasedTo and releasedToOrigin set landed; withSlot swaps only the
 * content. save and load convert the record to and from NBT under the keys origin, local, at,
 * landed, conflict and slot.
 */
package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.data.Slot;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * 运载体携带的一块内部方块槽：原点、盒子里的本地坐标、槽内容、当前世界坐标，以及落地和冲突标记。
 */
public record CarriedHost(
        BlockPos origin,
        BlockPos localPos,
        @Nullable Slot slot,
        BlockPos at,
        boolean landed,
        boolean conflict) {
    /** 刚被拿起时：{@code at} 就是原点，还没落地。 */
    public static CarriedHost captured(BlockPos origin, BlockPos localPos, Slot slot) {
        // The origin also serves as the initial at, so a fresh capture reports being at its
        // origin.
        BlockPos from = origin.immutable();
        return new CarriedHost(from, localPos.immutable(), slot.copy(), from, false, false);
    }

    public CarriedHost releasedTo(BlockPos landing) {
        // Keeps the existing conflict flag; only releasedToOrigin sets it to true.
        return new CarriedHost(origin, localPos, slot, landing.immutable(), true, conflict);
    }

    /**
     * 落回原点，并标记冲突。
     */
    public CarriedHost releasedToOrigin() {
        return new CarriedHost(origin, localPos, slot, origin, true, true);
    }

    public CarriedHost copy() {
        return new CarriedHost(origin.immutable(), localPos.immutable(),
                slot == null ? null : slot.copy(), at.immutable(), landed, conflict);
    }

    /** 换一份槽内容，位置不变。 */
    public CarriedHost withSlot(@Nullable Slot replacement) {
        return new CarriedHost(origin, localPos, replacement, at, landed, conflict);
    }

    /** 还在运载体上，没有落地。 */
    public boolean isCarried() {
        return !landed;
    }

    /** 没有槽时不保存，返回 null。 */
    @Nullable
    public CompoundTag save() {
        // A host without a slot is not persisted, and load likewise rejects tags without slot.
        // Only hosts that carry a slot make it through a save and load.
        if (slot == null) {
            return null;
        }
        CompoundTag tag = new CompoundTag();
        tag.putLong("origin", origin.asLong());
        tag.putLong("local", localPos.asLong());
        tag.putLong("at", at.asLong());
        tag.putBoolean("landed", landed);
        tag.putBoolean("conflict", conflict);
        CompoundTag slotTag = new CompoundTag();
        slot.save(slotTag);
        tag.put("slot", slotTag);
        return tag;
    }

    @Nullable
    public static CarriedHost load(@Nullable CompoundTag tag) {
        if (tag == null || !tag.contains("slot")) {
            return null;
        }
        // A tag without at resolves to origin, matching captured; missing landed or conflict read
        // as false under NBT defaults.
        BlockPos origin = BlockPos.of(tag.getLong("origin"));
        return new CarriedHost(
                origin,
                BlockPos.of(tag.getLong("local")),
                Slot.load(tag.getCompound("slot")),
                // 没有 at 时按原点算。
                tag.contains("at") ? BlockPos.of(tag.getLong("at")) : origin,
                tag.getBoolean("landed"),
                tag.getBoolean("conflict"));
    }

    @Nullable
    public Slot slot() {
        return slot;
    }
}
