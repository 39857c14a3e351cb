// Stand-in for NeoForge's net.neoforged.neoforge.client.RenderTypeHelper (plain replacement: only what redstonecircuit calls).
package net.neoforged.neoforge.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

public final class RenderTypeHelper {
    private static final RenderType ENTITY_CUTOUT = RenderType.create("entity_cutout_block_sheet",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false,
            RenderType.CompositeState.builder().setShaderState(RenderStateShard.RENDERTYPE_ENTITY_CUTOUT_SHADER)
                    .createCompositeState(true));
    private static final RenderType ENTITY_TRANSLUCENT_CULL = RenderType.create("entity_translucent_cull_block_sheet",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, true,
            RenderType.CompositeState.builder().setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_CULL_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY).createCompositeState(true));

    private RenderTypeHelper() {
    }

    /** The entity-format render type that draws what the chunk render type draws in the world. */
    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        // The cull argument is ignored here. NeoForge's helper uses it when choosing which
        // translucent sheet to return.
        return chunkRenderType == RenderType.translucent() ? ENTITY_TRANSLUCENT_CULL : ENTITY_CUTOUT;
    }
}
