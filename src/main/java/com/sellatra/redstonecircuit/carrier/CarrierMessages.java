package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.WrenchLinks;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Translation keys and chat components for messages about carried devices.
 */
public final class CarrierMessages {

  /** The longest text meant for one action-bar line. */
  public static final int MAX_ACTION_BAR_CHARS = 130;

  private CarrierMessages() {
  }

  /** The key for a block label, with or without a facing. */
  public static String blockLabelKey(boolean withFacing) {
    return withFacing
        ? "message.redstonecircuit.wrench.block_named_facing" :
        "message.redstonecircuit.wrench.block_unnamed";
  }

  /**
   * A block by what it is and, when it has one, which way it looks. Without a
   * name the label is the unnamed-block text.
   */
  public static Component blockLabel(@Nullable Component blockName, @Nullable Direction facing) {
    // With no name, the facing is ignored and the unnamed text is used.
    if (blockName == null) {
      return Component.translatable(blockLabelKey(false));
    }
    // Without a facing, the block name is returned as is, not wrapped in the facing key.
    return facing == null
        ? blockName :
        Component.translatable(blockLabelKey(true),
            blockName,
            Component.translatable(faceKey(facing)));
  }

  /** The label for the block a slot holds, using the slot's facing; no slot gives the unnamed label. */
  public static Component blockLabel(@Nullable Slot slot, Component blockName) {
    // A missing slot gives the unnamed label even when a block name is passed in.
    return blockLabel(slot == null ? null : blockName, slot == null ? null : slot.facing);
  }

  /**
   * The key for the side of the picked position that the clicked one lies on,
   * or a generic key when either is missing or they are not neighbours.
   */
  public static String whereKey(@Nullable BlockPos pickedLocalPos, @Nullable BlockPos clickedLocalPos) {
    // A missing position and positions that are not neighbours both fall back to the generic
    // "that_one" key.
    Direction side = pickedLocalPos == null || clickedLocalPos == null
        ? null :
        WrenchLinks.directionBetween(pickedLocalPos, clickedLocalPos).orElse(null);
    return side == null
        ? "message.redstonecircuit.wrench.that_one" :
        directionKey(side);
  }

  /** {@link #whereKey(BlockPos, BlockPos)} as text. */
  public static Component whereRelativeTo(@Nullable BlockPos pickedLocalPos,
      @Nullable BlockPos clickedLocalPos) {
    return Component.translatable(whereKey(pickedLocalPos, clickedLocalPos));
  }

  /** The key naming a side. */
  public static String directionKey(Direction side) {
    // The suffix is the lower-case direction name, so NORTH gives
    // "message.redstonecircuit.wrench.side.north", and the language file needs one key per
    // direction.
    return "message.redstonecircuit.wrench.side." + side.getName();
  }

  /** The key naming the way a block faces. */
  public static String faceKey(Direction facing) {
    return "message.redstonecircuit.wrench.face." + facing.getName();
  }

  /** The translation key of the item or block that stands for a component type. */
  public static String itemKey(ComponentType type) {
    // The switch has no default, so a new ComponentType will not compile until it has a key here.
    // A null type throws, which is why componentName checks for null first.
    return switch (type) {
      case DUST -> "item.minecraft.redstone";
      case SUPERCONDUCTOR -> "block.redstonecircuit.superconducting_redstone";
      case REPEATER -> "block.minecraft.repeater";
      case RETAINING_REPEATER -> "block.redstonecircuit.retaining_repeater";
      case DOUBLE_REPEATER -> "block.redstonecircuit.double_repeater";
      case DOUBLE_RETAINING_REPEATER -> "block.redstonecircuit.double_retaining_repeater";
      case COMPARATOR -> "block.minecraft.comparator";
      case TORCH -> "block.minecraft.redstone_torch";
      case LEVER -> "block.minecraft.lever";
      case BUTTON -> "block.minecraft.stone_button";
      case PRESSURE_PLATE -> "block.minecraft.light_weighted_pressure_plate";
      case CONTROLLER -> "block.redstonecircuit.controller";
      case TRANSFORMER -> "block.redstonecircuit.transformer";
      case CLOCK -> "block.redstonecircuit.clock";
      case EXTENDER -> "block.redstonecircuit.extender";
      case SYNC_TORCH -> "block.redstonecircuit.sync_torch";
      case TRIGGER -> "block.redstonecircuit.trigger";
    };
  }

  /** The name of a component type, or empty text when there is none. */
  public static Component componentName(@Nullable ComponentType type) {
    return type == null ? Component.empty() : Component.translatable(itemKey(type));
  }

  /** The message coloured red, for a refusal. */
  public static Component refused(Component message) {
    // The style is applied to a copy, so the caller's component keeps its own colour.
    return message.copy().withStyle(ChatFormatting.RED);
  }

  /** The message coloured green, for an action that completed. */
  public static Component accepted(Component message) {
    return message.copy().withStyle(ChatFormatting.GREEN);
  }
}
