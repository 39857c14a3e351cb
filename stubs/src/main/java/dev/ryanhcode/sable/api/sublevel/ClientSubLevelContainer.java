// Stand-in for Sable's dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer (plain replacement: the client's copy of a level's sub-levels).
package dev.ryanhcode.sable.api.sublevel;

import net.minecraft.client.multiplayer.ClientLevel;

/** Kept in step with the server's container by {@link #syncFrom}, as Sable's sync packets would. */
public class ClientSubLevelContainer extends SubLevelContainer {
    ClientSubLevelContainer(ClientLevel level) {
        super(level);
    }

    @Override
    public ClientLevel getLevel() {
        return (ClientLevel) level;
    }
}
