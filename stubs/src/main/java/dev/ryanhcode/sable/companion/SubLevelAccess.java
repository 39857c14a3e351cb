// Stand-in for Sable's dev.ryanhcode.sable.companion.SubLevelAccess (plain replacement: only what redstonecircuit calls).
package dev.ryanhcode.sable.companion;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;

/** What the companion API tells about one sub-level. */
public interface SubLevelAccess {
    UUID getUniqueId();

    String getName();

    BoundingBox3dc boundingBox();
}
