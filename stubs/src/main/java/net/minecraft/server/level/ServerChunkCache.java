// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache (plain replacement: only what redstonecircuit calls).
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** Every chunk of this host is loaded; tickets are only kept as a record. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<Long, Set<Object>> tickets = new HashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        // Minecraft's getChunkNow never loads a chunk and gives null for one not already fully
        // loaded; this stub passes every call straight to level.getChunk.
        return level.getChunk(chunkX, chunkZ);
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.computeIfAbsent(pos.toLong(), k -> new HashSet<>()).add(new Ticket<>(type, distance, value));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        Set<Object> here = tickets.get(pos.toLong());
        if (here != null && here.remove(new Ticket<>(type, distance, value)) && here.isEmpty()) {
            tickets.remove(pos.toLong());
        }
    }

    private record Ticket<T>(TicketType<T> type, int distance, T value) {
    }
}
