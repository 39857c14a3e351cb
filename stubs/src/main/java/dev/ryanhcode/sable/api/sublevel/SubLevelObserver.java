// Stand-in for Sable's dev.ryanhcode.sable.api.sublevel.SubLevelObserver (plain replacement: only what redstonecircuit calls).
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

/** Told by a container when a sub-level comes or goes, and once per container tick. */
public interface SubLevelObserver {
    default void onSubLevelAdded(SubLevel subLevel) {
    }

    default void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
    }

    default void tick(SubLevelContainer container) {
    }
}
