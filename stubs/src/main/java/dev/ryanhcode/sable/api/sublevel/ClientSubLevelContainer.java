// Stand-in for Sable's dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer (plain replacement: the client's copy of a level's sub-levels).
package dev.ryanhcode.sable.api.sublevel;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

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

    /** Copies every live server sub-level (id, plot, pose) and drops the ones the server no longer has. */
    public void syncFrom(SubLevelContainer server) {
        Set<UUID> live = new HashSet<>();
        for (SubLevel source : server.getAllSubLevels()) {
            if (source.isRemoved()) {
                continue;
            }
            live.add(source.getUniqueId());
            if (getSubLevel(source.getUniqueId()) instanceof ClientSubLevel known) {
                known.receivePose(source.logicalPose());
            } else {
                LevelPlot plot = source.getPlot() == null ? null : source.getPlot().copyFor(level);
                ClientSubLevel copy = new ClientSubLevel(getLevel(), source.getUniqueId(), plot, source.logicalPose());
                copy.setName(source.getName());
                add(copy);
            }
        }
        for (SubLevel known : getAllSubLevels()) {
            if (!live.contains(known.getUniqueId())) {
                remove(known, SubLevelRemovalReason.REMOVED);
            }
        }
    }
}
