// Stand-in for NeoForge's net.neoforged.neoforge.client.ChunkRenderTypeSet (plain replacement: only what redstonecircuit calls).
package net.neoforged.neoforge.client;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;

/** The chunk render types a model draws into, in a fixed order. */
public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Set<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        return new ChunkRenderTypeSet(new LinkedHashSet<>(List.of(types)));
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
