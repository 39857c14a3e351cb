/*
 * Turns one edit request into a change on the controller block entity at a position on the server,
 * and answers with a Result that pairs success with a message for the person who asked. Most
 * methods go through require, which looks the controller up again on each call and refuses when
 * none is there. Checks that need no controller, such as a missing face, a strength out of range
 * or an overlong name, run before that lookup, so a bad argument is refused even where no
 * controller stands. Edits that name a cell first pass requireCellInside, which needs a selected
 * region, and then store the cell as an offset from that region's minimum corner. cancel, press
 * and pressManual hand the work to network-side helpers and copy their outcome into a Result.
 */
package com.sellatra.redstonecircuit.structure;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.block.RedstoneStructureBlockEntity;
import com.sellatra.redstonecircuit.network.StructureManualTrigger;
import com.sellatra.redstonecircuit.network.StructurePreviews;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/// Every change a holder can make to a structure, performed on the server, outside the screen.
///
/// Every method works on the *server's* controller and says what it did, or why it refused.
public final class StructureEdits {
  /**
   * The class holds only static methods and is never instantiated.
   */
  private StructureEdits() {
  }

  /// The answer to one attempted edit. `message` is the explanation the attempt earns either
  /// way.
  public record Result(boolean ok, String message) {
    /**
     * ok is true here and false in refused; both carry a message, so a caller can show the text
     * either way.
     */
    public static Result done(String message) {
      return new Result(true, message);
    }

    public static Result refused(String message) {
      return new Result(false, message);
    }
  }

  /// Something to do to a controller the server has just re-found.
  public interface Call {
    /**
     * The lambda receives a controller that require has just found, and whatever Result it returns
     * goes back to the caller unchanged.
     */
    Result on(RedstoneStructureBlockEntity controller);
  }

  /// Find the controller at `pos` and hand it to `call`; or explain why there is none to
  /// hand.
  @Nullable
  public static Result require(ServerLevel level, BlockPos pos, Call call) {
    // The controller is found afresh on every call and never kept between calls, so an edit aimed
    // at a block that has since gone is refused here instead of touching a stale entity.
    RedstoneStructureBlockEntity controller = StructureActions.controllerAt(level, pos);
    if (controller == null) {
      // toShortString gives the coordinates as "x, y, z", for example "no redstone structure block
      // at 10, 64, -3".
      return Result.refused("no redstone structure block at " + pos.toShortString());
    }
    return call.on(controller);
  }

  public static Result setMode(ServerLevel level, BlockPos pos, boolean release) {
    return require(level, pos, controller -> {
      // true selects RELEASE and false selects CAPTURE; there is no third choice through this
      // method.
      controller.setMode(release ? RedstoneStructureBlockEntity.Mode.RELEASE
                                 : RedstoneStructureBlockEntity.Mode.CAPTURE);
      return Result.done("mode is now " + (release
                                           ? "release (what the controller holds is written into the world)"
                                           : "capture (the region is taken and held)"));
    });
  }

  /// Asked for COPY by someone either not in creative or forbidden by config: the tier comes
  /// out CUT and the message says why.
  public static Result setTier(ServerLevel level, BlockPos pos, boolean copy, @Nullable ServerPlayer player) {
    // allowed needs all four conditions at once: copy was asked for, the config permits copying, a
    // player is present, and that player is in creative. A survival player asking for copy
    // therefore gets allowed false. It is worked out before the lookup, so it does not depend on
    // the controller.
    boolean allowed = copy && RCConfig.structureAllowCopy() && player != null && player.isCreative();
    return require(level, pos, controller -> {
      controller.setTier(allowed ? RedstoneStructureBlockEntity.Tier.COPY : RedstoneStructureBlockEntity.Tier.CUT);
      // A denied copy still counts as done, not refused, because the tier really was changed, to
      // CUT; only the message differs.
      if (copy && !allowed) {
        return Result.done("tier is cut: copying needs creative mode and structureAllowCopy");
      }
      return Result.done("tier is now " + (allowed ? "copy (the region stays)" : "cut (the region goes away)"));
    });
  }

  public static Result setIoMode(ServerLevel level, BlockPos pos, boolean manual) {
    return require(level, pos, controller -> {
      controller.setIoMode(manual ? IoMode.MANUAL : IoMode.ACTIVATION_FACES);
      return Result.done("io mode is now " + (manual
                                              ? "manual (the panel's keys push into the plot)"
                                              : "activation faces (a signal on a face pushes into the plot)"));
    });
  }

  public static Result setName(ServerLevel level, BlockPos pos, String name) {
    // The length is checked before the lookup against PayloadHeader.MAX_NAME_LENGTH, so an
    // overlong name is refused even where no controller stands.
    if (name.length() > PayloadHeader.MAX_NAME_LENGTH) {
      return Result.refused("a name longer than 64 characters is more than a description can carry");
    }
    return require(level, pos, controller -> {
      controller.setName(name);
      // The reply reads structureName() back from the controller instead of echoing the argument,
      // so it shows whatever the controller actually kept.
      return Result.done("name is now " + controller.structureName());
    });
  }

  /// Preview the region typed into the editor's fields, resolved against the controller's
  /// position.
  public static Result setRegion(ServerLevel level, BlockPos pos, RegionEditor fields) {
    return require(level, pos, controller -> {
      // fields.resolve is given the controller's own position as its base. relative() only chooses
      // the wording of the reply. Setting a preview changes nothing in the world.
      controller.setPreview(fields.resolve(controller.getBlockPos()));
      return Result.done("preview " + controller.preview().describe() + " ("
                         + (fields.relative() ? "relative to the controller" : "absolute")
                         + "); nothing has happened to the world yet");
    });
  }

  public static Result movePreview(ServerLevel level, BlockPos pos, BlockPos min) {
    return require(level, pos, controller -> {
      // With a preview already showing, the region keeps its size and its minimum corner moves to
      // min. With none, a one-cell region at min is started instead.
      PreviewRegion moved = controller.isPreviewing() ? controller.preview().movedTo(min)
                                                      : PreviewRegion.one(min);
      controller.setPreview(moved);
      return Result.done("preview moved to " + moved.describe() + "; the confirmation starts over - operate again to go on");
    });
  }

  public static Result resizePreview(ServerLevel level, BlockPos pos, Vec3i size) {
    return require(level, pos, controller -> {
      // Without a current preview, the new region is anchored at the controller's own position
      // with the requested size.
      PreviewRegion resized = controller.isPreviewing() ? controller.preview().resized(size)
                                                        : new PreviewRegion(controller.getBlockPos(), size);
      controller.setPreview(resized);
      return Result.done("preview resized to " + resized.describe() + "; the confirmation starts over - operate again to go on");
    });
  }

  /// Two corners, in order and backwards alike: the region between them, through
  /// [PreviewRegion].
  public static Result selectCorners(ServerLevel level, BlockPos pos, BlockPos from, BlockPos to) {
    // The region is built before the lookup; the class comment says PreviewRegion.of accepts the
    // two corners in either order. The reply reports the volume, for example 3×2×4 gives 24
    // blocks.
    PreviewRegion region = PreviewRegion.of(from, to);
    return require(level, pos, controller -> {
      controller.setPreview(region);
      return Result.done("selection " + region.describe() + " (" + region.volume() + " blocks);"
                         + " this is the preview state - nothing has happened to the world yet");
    });
  }

  /// Where a release would go: the stored volume is named, and the blocks in the way are
  /// counted, so the answer to "what will this fill" never waits for the press.
  public static Result target(ServerLevel level, BlockPos pos, BlockPos at) {
    return require(level, pos, controller -> {
      StructureProductData pending = controller.pending();
      // A release target only makes sense for held data, because the region's size is taken from
      // the held structure itself.
      if (pending == null) {
        return Result.refused("this controller is holding nothing: capture something first");
      }
      // The preview is placed at the given corner with the held size, so it shows exactly the
      // cells a release would fill.
      PreviewRegion region = new PreviewRegion(at, pending.size());
      controller.setPreview(region);
      // StructureRelease.occupied counts the blocks already standing in that region. Only the
      // preview changes here; no block in the world is touched.
      return Result.done("a release would fill " + region.describe() + " (" + region.volume()
                         + " block(s), " + pending.name() + "); "
                         + StructureRelease.occupied(level, region.min(), region.size())
                         + " block(s) are in the way and would be overwritten");
    });
  }

  public static Result cancel(ServerLevel level, BlockPos pos) {
    // cancel does not use require; finding the controller and any refusal are left to
    // StructurePreviews, and its ok and message are copied over as they are.
    StructurePreviews.Result result = StructurePreviews.cancel(level, pos);
    return new Result(result.ok(), result.message());
  }

  public static Result press(ServerLevel level, @Nullable ServerPlayer player, BlockPos pos) {
    StructurePreviews.Result result = StructurePreviews.press(level, player, pos);
    return new Result(result.ok(), result.message());
  }

  /// Take whatever the controller is holding, as a structure item; dropped at the player's
  /// feet when the inventory has no room.
  public static Result takeOut(ServerLevel level, @Nullable ServerPlayer player, BlockPos pos) {
    // The player is checked before the lookup, because the item has to go to someone.
    if (player == null) {
      return Result.refused("that needs a player to hand the structure to");
    }
    return require(level, pos, controller -> {
      StructureProductData pending = controller.pending();
      if (pending == null) {
        return Result.refused("this block is not holding a structure");
      }
      ItemStack stack = RCRegistry.structureStack(pending);
      // When the inventory cannot take the stack, it is dropped at the player instead, so the
      // structure is never lost.
      if (!player.getInventory().add(stack)) {
        player.drop(stack, false);
      }
      // The held data is cleared only after the item has been handed over or dropped, and a second
      // takeOut is then refused at the pending check.
      controller.setPending(null);
      return Result.done("took " + pending.name() + " out of the block as a structure item");
    });
  }

  public static Result setFaceEntry(ServerLevel level, BlockPos pos, Direction face, BlockPos cell,
                                    int strength) {
    // A null face is refused before the lookup, since the face is used in both the edit and the
    // message.
    if (face == null) {
      return Result.refused("that is not a face");
    }
    // The bounds come from ActivationTable's constants; the refusal names 0 to 15 and the value
    // that was received.
    if (strength < ActivationTable.MIN_STRENGTH || strength > ActivationTable.MAX_STRENGTH) {
      return Result.refused("a strength must be between 0 and 15, got " + strength);
    }
    return require(level, pos, controller -> {
      // requireCellInside returns null when the cell may be used, and otherwise a refusal, which
      // is passed back as it is.
      Result inside = requireCellInside(controller, cell);
      if (inside != null) {
        return inside;
      }
      // The cell is stored relative to the preview's minimum corner. For example, with the corner
      // at (100, 64, 200), the cell (102, 65, 200) becomes local (2, 1, 0).
      BlockPos local = cell.subtract(controller.preview().min());
      controller.setFaceEntry(face, local, strength);
      return Result.done("face " + face.getName() + " now pushes " + strength + " into "
                         + cell.toShortString() + " (local " + local.toShortString()
                         + ") while it is energized");
    });
  }

  public static Result clearFace(ServerLevel level, BlockPos pos, Direction face) {
    if (face == null) {
      return Result.refused("that is not a face");
    }
    return require(level, pos, controller -> {
      controller.clearFace(face);
      return Result.done("face " + face.getName() + " is now empty: a signal on it does nothing");
    });
  }

  /// Remove one entry from a face without disturbing its neighbours.
  public static Result clearFaceEntry(ServerLevel level, BlockPos pos, Direction face, BlockPos cell) {
    if (face == null) {
      return Result.refused("that is not a face");
    }
    return require(level, pos, controller -> {
      Result inside = requireCellInside(controller, cell);
      if (inside != null) {
        return inside;
      }
      BlockPos local = cell.subtract(controller.preview().min());
      // Presence is checked first so that clearing a row that does not exist is reported as
      // refused instead of a silent success.
      boolean present = ActivationTable.entries(controller.faces(), face).stream()
          .anyMatch(entry -> entry.localPos().equals(local));
      if (!present) {
        return Result.refused("face " + face.getName() + " has no entry for " + cell.toShortString());
      }
      controller.clearFaceEntry(face, local);
      return Result.done("face " + face.getName() + " no longer pushes into " + cell.toShortString());
    });
  }

  /// Set one manual-table row by its index.
  ///
  /// `name` is both the row's key and its label, and it is kept exactly as written.
  public static Result replaceManualEntry(ServerLevel level, BlockPos pos, int index, String name,
                                          BlockPos cell, int strength) {
    // The name is checked before the lookup; an empty name would leave the row with neither a key
    // nor a label.
    if (name.isEmpty()) {
      return Result.refused("a button needs a name: it is what the panel shows and what identifies it");
    }
    if (name.length() > ActivationTable.MAX_KEY_LENGTH) {
      return Result.refused("a name longer than 64 characters is not something a button can show");
    }
    if (strength < ActivationTable.MIN_STRENGTH || strength > ActivationTable.MAX_STRENGTH) {
      return Result.refused("a strength must be between 0 and 15, got " + strength);
    }
    return require(level, pos, controller -> {
      Result inside = requireCellInside(controller, cell);
      if (inside != null) {
        return inside;
      }
      // The list is read before the replacement, so the refusal can report how many rows there are
      // when replaceManual rejects the index.
      List<ActivationTable.ManualEntry> manual = controller.manual();
      BlockPos local = cell.subtract(controller.preview().min());
      ActivationTable.ManualEntry replacement =
          new ActivationTable.ManualEntry(name, local, strength, name);
      if (!controller.replaceManual(index, replacement)) {
        return Result.refused(
            "this panel has " + manual.size() + " entr(ies), so there is no entry " + index);
      }
      return Result.done("replaced entry " + index + ": " + manual.get(index).key()
                         + " -> " + name + " (local " + local.toShortString()
                         + ") pushing " + strength);
    });
  }

  public static Result setManualEntry(ServerLevel level, BlockPos pos, String key, BlockPos cell,
                                      int strength, String label) {
    // The key is the row's identity, never a default: a button nobody named has nothing to
    // find it by, so an empty name is refused rather than stored.
    if (key.isEmpty()) {
      return Result.refused("a button needs a name: it is what the panel shows and what identifies it");
    }
    if (key.length() > ActivationTable.MAX_KEY_LENGTH || label.length() > ActivationTable.MAX_LABEL_LENGTH) {
      return Result.refused("a name or label longer than 64 characters is not something a button can show");
    }
    if (strength < ActivationTable.MIN_STRENGTH || strength > ActivationTable.MAX_STRENGTH) {
      return Result.refused("a strength must be between 0 and 15, got " + strength);
    }
    return require(level, pos, controller -> {
      Result inside = requireCellInside(controller, cell);
      if (inside != null) {
        return inside;
      }
      BlockPos local = cell.subtract(controller.preview().min());
      // A row counts as replaced only when both its key and its local position match. The same key
      // at another cell is treated as a new row and is subject to the limit.
      boolean replacing = controller.manual().stream()
          .anyMatch(entry -> entry.key().equals(key) && entry.localPos().equals(local));
      // The limit applies only to additions. For example, with a limit of 8 and 8 rows already
      // present, a new row is refused, but overwriting an existing one goes through.
      if (!replacing && controller.manual().size() >= RCConfig.structureManualEntryLimit()) {
        return Result.refused("the panel is full: " + controller.manual().size()
                              + " entr(ies), the limit is " + RCConfig.structureManualEntryLimit()
                              + " (structureManualEntryLimit)");
      }
      controller.setManualEntry(key, local, strength, label);
      return Result.done((replacing ? "replaced" : "added") + " entry " + key
                         + " -> " + cell.toShortString() + " (local " + local.toShortString()
                         + ") pushing " + strength);
    });
  }

  public static Result clearManualEntry(ServerLevel level, BlockPos pos, int index) {
    return require(level, pos, controller -> {
      List<ActivationTable.ManualEntry> manual = controller.manual();
      // The index is bounds-checked here, before any read. With 3 rows, index 3 or -1 is refused.
      if (index < 0 || index >= manual.size()) {
        return Result.refused("this panel has " + manual.size() + " entr(ies), so there is no entry "
                              + index);
      }
      ActivationTable.ManualEntry removed = manual.get(index);
      // The row is removed by its key and local position, taken from the row found at index.
      controller.clearManualEntry(removed.key(), removed.localPos());
      return Result.done("removed entry " + index + " (" + removed.key() + " -> "
                         + removed.localPos().toShortString() + ")");
    });
  }

  /// Empty the manual panel: no key pushes anything any more.
  public static Result clearManual(ServerLevel level, BlockPos pos) {
    return require(level, pos, controller -> {
      controller.clearManual();
      return Result.done("the manual panel is empty: no key pushes anything");
    });
  }

  /// A sentinel for presses without a player: the player is only who the press is
  /// attributed to.
  public static final UUID NIL_PLAYER = new UUID(0L, 0L);

  /// Press a manual key, attributed to whoever ran the command (or to nobody).
  public static Result pressManual(ServerLevel level, @Nullable ServerPlayer player, BlockPos pos,
                                   int entry) {
    // With no player, the press is attributed to NIL_PLAYER.
    UUID id = player == null ? NIL_PLAYER : player.getUUID();
    // With no player there is no eye, so the centre of the controller block stands in as the point
    // the press comes from.
    Vec3 eye = player == null
        ? Vec3.atCenterOf(pos) : player.getEyePosition();
    StructureManualTrigger.Result result =
        StructureManualTrigger.press(level, id, eye, pos, entry);
    // A refusal from the trigger keeps its own reason; on acceptance the reply reports how many
    // pulses were started.
    if (!result.accepted()) {
      return Result.refused("refused: " + result.refusal());
    }
    return Result.done("pressed entry " + entry + " of the structure at " + pos.toShortString()
                       + "; " + result.cells() + " pulse(s) are running");
  }

  // -- output: what the structure answers to the world ---------------------------

  /// Add or overwrite one output row: when the local position reads a signal, the face
  /// answers this strength.
  public static Result setOutputEntry(ServerLevel level, BlockPos pos, BlockPos cell, Direction face,
                                      int strength) {
    // A null face is refused before the lookup, because each output row is keyed by its face.
    if (face == null) {
      return Result.refused("an output row has to name the face it answers on");
    }
    if (strength < ActivationTable.MIN_STRENGTH || strength > ActivationTable.MAX_STRENGTH) {
      return Result.refused("a strength must be between 0 and 15, got " + strength);
    }
    return require(level, pos, controller -> {
      Result inside = requireCellInside(controller, cell);
      if (inside != null) {
        return inside;
      }
      BlockPos local = cell.subtract(controller.preview().min());
      // Rows are told apart by cell and face together, so the same cell can answer on several
      // faces as separate rows.
      boolean replacing = controller.output().stream()
          .anyMatch(entry -> entry.localPos().equals(local) && entry.face() == face);
      controller.setOutputEntry(local, face, strength);
      return Result.done((replacing ? "replaced" : "added") + " output row: while "
                         + cell.toShortString() + " (local " + local.toShortString()
                         + ") carries a signal, " + face.getName() + " answers " + strength);
    });
  }

  /// Remove one output row, leaving the rest of the table alone.
  public static Result clearOutputEntry(ServerLevel level, BlockPos pos, BlockPos cell, Direction face) {
    if (face == null) {
      return Result.refused("an output row has to name the face it answers on");
    }
    return require(level, pos, controller -> {
      Result inside = requireCellInside(controller, cell);
      if (inside != null) {
        return inside;
      }
      BlockPos local = cell.subtract(controller.preview().min());
      // Presence is checked first so that clearing a row that does not exist is reported as
      // refused instead of a silent success.
      boolean present = controller.output().stream()
          .anyMatch(entry -> entry.localPos().equals(local) && entry.face() == face);
      if (!present) {
        return Result.refused("no output row watches " + cell.toShortString() + " on " + face.getName());
      }
      controller.clearOutputEntry(local, face);
      return Result.done("removed the output row for " + cell.toShortString()
                         + " on " + face.getName());
    });
  }

  /// Empty the output table: from now on the structure answers with nothing.
  public static Result clearOutput(ServerLevel level, BlockPos pos) {
    return require(level, pos, controller -> {
      controller.clearOutput();
      return Result.done("the output table is empty: this structure answers with nothing");
    });
  }

  /// Refuse an edit when no region is selected, or when it names a cell outside the
  /// controller's selected region; `null` when the cell is inside.
  @Nullable
  private static Result requireCellInside(RedstoneStructureBlockEntity controller, BlockPos cell) {
    // Cells are stored relative to the selected region's minimum corner, so without a selection
    // there is nothing to measure them against.
    if (!controller.isPreviewing()) {
      return Result.refused("no region selected: a cell is named inside the region, so pick one"
                            + " first (/rc structure select, or the screen)");
    }
    // The cell is tested in world coordinates against the region's box; the refusal gives the box
    // as min..max so the user can see the allowed range.
    StructureCapture.Box box = controller.preview().box();
    if (!box.contains(cell)) {
      return Result.refused(cell.toShortString() + " is outside the selection "
                            + box.min().toShortString() + ".." + box.max().toShortString());
    }
    // null tells every caller to go on with the edit.
    return null;
  }
}
