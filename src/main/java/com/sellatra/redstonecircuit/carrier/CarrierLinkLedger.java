/*
 * Turns one link-wrench action into report text. `of` tests the action against each variant in
 * turn and builds a `LinkLine` that holds a `Reason`, the picked end, the clicked end, and
 * optional side and state names. Cross-structure, fresh-pick and picked-elsewhere actions supply
 * their own ends, while the rest take the pick and click positions from the caller. Component
 * descriptions come from `slotAt`, which finds the host through `CarriedTool.hostAt` and describes
 * its slot with `WrenchLinks`. `outsideLine` and `insideLine` build one-off strings for the two
 * lock variants and return null for anything else.
 */
package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.data.ConnectionState;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.CarriedTool;
import com.sellatra.redstonecircuit.logic.CarriedTool.Action;
import com.sellatra.redstonecircuit.logic.WrenchLinks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * Turns the result of one link-wrench click on a carried host into the line
 * that reports it.
 */
public final class CarrierLinkLedger {

  /** Why the click did what it did. Each reason owns one message text. */
  public enum Reason {
    LINKED("linked"),
    LINKED_ACROSS(
        "linked ACROSS STRUCTURES "
            + "(both records were written, each in its own frame)"),
    /**
     * Unlike `TARGET_HOST_EMPTY`, this case spans two structures, and `of` reports no far side for
     * it.
     */
    LINKED_ACROSS_EMPTY(
        "linked ACROSS STRUCTURES - "
            + "the far end holds no component, "
            + "so only the near end is pinned"),
    /**
     * `of` picks this reason only for a `NoComponent` action when no pick is carried.
     */
    NO_TARGET("no live carried host at the clicked coordinate"),
    PICKED_HOST_EMPTY("the picked host holds no component"),
    TARGET_HOST_EMPTY(
        "the clicked host holds no component, "
            + "so only the near end can be pinned"),
    NO_POSITION("the coordinate is not one this structure carries"),
    NOT_ADJACENT("the two hosts are not neighbours inside this structure"),
    NOTHING_PICKED("nothing has been picked yet"),
    PICKED_ELSEWHERE("the pick is in another structure"),
    SAME_HOST(
        "the pick and the click are the same host, "
            + "and there was nothing left to clear on it "
            + "(every side already decides for itself)"),
    CLEARED(
        "cleared: every override on this block is gone, "
            + "so it decides for itself again"),
    SELECTED("picked the near end of a line"),
    OTHER("not a link");

    /**
     * The text that `describe` places straight after `head()`, so it reads as the body of the
     * line.
     */
    private final String text;

    Reason(String text) {
      this.text = text;
    }

    public String text() {
      return text;
    }
  }

  /**
   * Everything the wrench learned about one click: which end it remembered,
   * which end it touched, and what the picked host holds.
   */
  public record LinkLine(boolean linked,
      Reason reason,
      @Nullable CarrierId pickedCarrier,
      @Nullable BlockPos pickedLocalPos,
      @Nullable String pickedComponent,
      CarrierId targetCarrier,
      BlockPos targetLocalPos,
      @Nullable String side,
      @Nullable String state,
      @Nullable String farSide) {

    /** The full line for this click. */
    public String describe() {
      // The picked part appears only when `pickedCarrier` is set, and it then reads
      // `pickedLocalPos` without a null check. `of` keeps them paired by deriving `pickedAt` from
      // `pickedCarrier`. For example, `LINKED` with no pick, target local (1, 0, 2), side north
      // and a state gives "link linked on=<id> local=1, 0, 2 side=north state=<name>". A null side
      // prints "?", and a null `farSide` or state is left out entirely.
      return head() + reason.text() + (pickedCarrier == null
            ? "" :
              " picked=" + pickedCarrier.shortId()
                    + " local=" + pickedLocalPos.toShortString()
                    + (pickedComponent == null
                          ? " (empty)" :
                          " (" + pickedComponent + ")"))
          + " on=" + targetCarrier.shortId()
          + " local=" + targetLocalPos.toShortString()
          + " side=" + (side == null ? "?" : side)
          + (farSide == null ? "" : " farSide=" + farSide)
          + (state == null ? "" : " state=" + state)
          + tail();
    }

    private String head() {
      // `linked` is true for both cross-structure reasons and for `TARGET_HOST_EMPTY`, so those
      // lines also start with "link ".
      if (linked) {
        return "link ";
      }
      // A fresh pick is neither a link nor a refusal, so it gets no prefix.
      return reason == Reason.SELECTED ? "" : "link refused: ";
    }

    private String tail() {
      // Only a pick gets the trailing hint, which tells the player how to finish the line or clear
      // the block.
      return reason == Reason.SELECTED
          ? " - this click only picked the near end, so no line was "
              + "written; shift-right-click a block beside it to route "
              + "the line, or shift-right-click this one again to drop "
              + "every override on it" :
              "";
    }

    public @Nullable CarrierId pickedCarrier() {
      return pickedCarrier;
    }

    public @Nullable BlockPos pickedLocalPos() {
      return pickedLocalPos;
    }

    public @Nullable String pickedComponent() {
      return pickedComponent;
    }

    public @Nullable String side() {
      return side;
    }

    public @Nullable String state() {
      return state;
    }

    public @Nullable String farSide() {
      return farSide;
    }
  }

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private CarrierLinkLedger() {
  }

  /**
   * The message for a link locked to a block outside the structure. Returns
   * {@code null} for every action other than an outside link.
   */
  public static @Nullable String outsideLine(@Nullable Action action, @Nullable CarriedHostIndex index) {
    // A null action also fails this pattern test, so it yields null too.
    if (!(action instanceof Action.LockedOutside out)) {
      return null;
    }
    // `slotAt` returns null when the index is missing or no host stands there, and the text then
    // shows "(empty)".
    Slot slot = slotAt(index, out.carrier(), out.localPos());
    return "locked OUTSIDE the structure picked=" + out.carrier().shortId()
        + " local=" + out.localPos().toShortString()
        + (slot == null ?
              " (empty)" :
              " (" + WrenchLinks.describe(slot) + ")")
        + " side=" + out.side().getName()
        + " (world " + out.pickedWorld().toShortString()
        + " at " + out.clickWorld().toShortString() + ")"
        + " state=" + out.state().name()
        + ": no carrier owns that block "
        + "and it holds no embedded component, "
        + "so only this end is pinned and every other side is cut";
  }

  /**
   * The message for a link locked to a device inside the structure that holds
   * no component, so only this end of the line was pinned. Returns
   * {@code null} for every action other than an inside lock.
   */
  public static @Nullable String insideLine(@Nullable Action action, @Nullable CarriedHostIndex index) {
    // Built the same way as `outsideLine`, except that both positions in the parentheses are local
    // ones.
    if (!(action instanceof Action.LockedInside inside)) {
      return null;
    }
    Slot slot = slotAt(index, inside.carrier(), inside.localPos());
    return "locked INSIDE the structure picked=" + inside.carrier().shortId()
        + " local=" + inside.localPos().toShortString()
        + (slot == null ?
              " (empty)" :
              " (" + WrenchLinks.describe(slot) + ")")
        + " side=" + inside.side().getName()
        + " (local " + inside.pickedLocal().toShortString()
        + " at " + inside.clickLocal().toShortString() + ")"
        + " state=" + inside.state().name()
        + ": the far end is a device inside this structure with no component of "
        + "its own, so only this end is pinned and every other side is cut";
  }

  /**
   * The line for one wrench click. Cross-structure actions and a fresh pick
   * take both ends from the action itself; the rest use the given pick and
   * click positions.
   */
  public static LinkLine of(@Nullable Action action,
      @Nullable CarriedHostIndex index,
      @Nullable CarrierId picked,
      @Nullable BlockPos pickedLocalPos,
      CarrierId carrier,
      BlockPos localPos) {
    // The picked slot is looked up once, up front, from the caller's pick. It serves every branch
    // that reports the caller's pick.
    Slot pickedSlot = slotAt(index, picked, pickedLocalPos);
    // A `NoPick` action discards whatever pick was passed, so no picked part is printed.
    CarrierId pickedCarrier = action instanceof Action.NoPick ? null : picked;
    // The position follows the carrier, so both are dropped together.
    BlockPos pickedAt = pickedCarrier == null ? null : pickedLocalPos;
    String pickedDescription = pickedSlot == null ? null : WrenchLinks.describe(pickedSlot);
    if (action instanceof Action.Linked linked) {
      // A same-structure link names its side and state from the action and has no far side.
      return new LinkLine(true,
          Reason.LINKED,
          pickedCarrier,
          pickedAt,
          pickedDescription,
          carrier,
          localPos,
          linked.localSide().getName(),
          linked.state().name(),
          null);
    }
    if (action instanceof Action.CrossLinked cross) {
      // The near end is the action's own carrier, and the far carrier becomes the target. Both
      // sides are reported, each in its own structure's local frame.
      return new LinkLine(true,
          Reason.LINKED_ACROSS,
          cross.carrier(),
          cross.localPos(),
          pickedComponent(index, cross.carrier(), cross.localPos()),
          cross.farCarrier(),
          cross.farLocalPos(),
          cross.localSide().getName(),
          cross.state().name(),
          cross.farLocalSide().getName());
    }
    if (action instanceof Action.CrossFarEndEmpty emptyFar) {
      // Same as a full cross link, but with no far side, since the far end holds no component.
      return new LinkLine(true,
          Reason.LINKED_ACROSS_EMPTY,
          emptyFar.carrier(),
          emptyFar.localPos(),
          pickedComponent(index, emptyFar.carrier(), emptyFar.localPos()),
          emptyFar.farCarrier(),
          emptyFar.farLocalPos(),
          emptyFar.localSide().getName(),
          emptyFar.state().name(),
          null);
    }
    if (action instanceof Action.FarEndEmpty empty) {
      // The side and state are not in the action. They come from the geometry between the action's
      // position and `towards`, and from the index. Positions that are not neighbours give a null
      // side, which `describe` prints as "?".
      return new LinkLine(true,
          Reason.TARGET_HOST_EMPTY,
          pickedCarrier,
          pickedAt,
          pickedDescription,
          carrier,
          localPos,
          localDirection(empty.localPos(), empty.towards()),
          connectionState(index, carrier, empty.localPos(), empty.towards()),
          null);
    }
    if (action instanceof Action.Selected selected) {
      // The selected host is both the picked end and the target, so the line names it twice.
      Slot slot = slotAt(index, selected.carrier(), selected.localPos());
      return new LinkLine(false,
          Reason.SELECTED,
          selected.carrier(),
          selected.localPos(),
          slot == null ? null : WrenchLinks.describe(slot),
          selected.carrier(),
          selected.localPos(),
          null,
          null,
          null);
    }
    if (action instanceof Action.Cleared) {
      // After clearing, no pick is reported; only the clicked block is named.
      return new LinkLine(false, Reason.CLEARED, null, null, null, carrier, localPos,
          null, null, null);
    }
    if (action instanceof Action.AlreadyClear) {
      // Clicking the picked host again with nothing left to clear is reported as `SAME_HOST`.
      return new LinkLine(false,
          Reason.SAME_HOST,
          pickedCarrier,
          pickedAt,
          pickedDescription,
          carrier,
          localPos,
          null,
          null,
          null);
    }
    if (action instanceof Action.NotAdjacent) {
      return new LinkLine(false, Reason.NOT_ADJACENT, pickedCarrier, pickedAt, pickedDescription,
          carrier, localPos, null, null, null);
    }
    if (action instanceof Action.PickedElsewhere elsewhere) {
      // The pick lies in another structure, so it comes from the action rather than the caller.
      Slot slot = slotAt(index, elsewhere.pickedCarrier(), elsewhere.pickedLocalPos());
      return new LinkLine(false, Reason.PICKED_ELSEWHERE, elsewhere.pickedCarrier(),
          elsewhere.pickedLocalPos(), slot == null
                ? null :
                WrenchLinks.describe(slot),
          carrier, localPos, null, null, null);
    }
    if (action instanceof Action.NoPick) {
      return new LinkLine(false, Reason.NOTHING_PICKED, null, null, null, carrier, localPos,
          null, null, null);
    }
    if (action instanceof Action.NoComponent) {
      // Without a pick the clicked host is the empty one; with a pick it is the picked host.
      return new LinkLine(false,
          pickedCarrier == null
                ? Reason.NO_TARGET :
                Reason.PICKED_HOST_EMPTY,
          pickedCarrier,
          pickedAt,
          pickedDescription,
          carrier,
          localPos,
          null,
          null,
          null);
    }
    // Every unmatched action, including null, falls through to `OTHER`, which still carries the
    // caller's pick and click.
    return new LinkLine(false, Reason.OTHER, pickedCarrier, pickedAt, pickedDescription,
        carrier, localPos, null, null, null);
  }

  private static @Nullable String pickedComponent(@Nullable CarriedHostIndex index,
      CarrierId carrier,
      BlockPos localPos) {
    // The cross branches use this because their near end comes from the action, not from the
    // caller's pick.
    Slot slot = slotAt(index, carrier, localPos);
    return slot == null ? null : WrenchLinks.describe(slot);
  }

  private static @Nullable Slot slotAt(@Nullable CarriedHostIndex index,
      @Nullable CarrierId carrier,
      @Nullable BlockPos localPos) {
    // Any missing input means no lookup, which reads as no component.
    if (index == null || carrier == null || localPos == null) {
      return null;
    }
    CarriedHost host = CarriedTool.hostAt(index, carrier, localPos);
    // A position without a live host also gives no slot.
    return host == null ? null : host.slot();
  }

  private static @Nullable String localDirection(BlockPos from, BlockPos to) {
    // An empty result, when the two positions are not neighbours, becomes null.
    return CarriedTool.localDirectionBetween(from, to)
        .map(Direction::getName)
        .orElse(null);
  }

  private static @Nullable String connectionState(@Nullable CarriedHostIndex index,
      CarrierId carrier,
      BlockPos from,
      BlockPos to) {
    // Without an index no state can be read, and `describe` then leaves the state out.
    if (index == null) {
      return null;
    }
    ConnectionState state = CarriedTool.stateTowards(index, carrier, from, to);
    return state == null ? null : state.name();
  }
}
