// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource (plain replacement: only what redstonecircuit calls).
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out a vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** A source that writes every render type into the one shared byte area. */
    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    /** Keeps one open builder per render type until its batch is ended (drawn). */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer) {
            this.sharedBuffer = sharedBuffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return startedBuilders.computeIfAbsent(type,
                    fresh -> new BufferBuilder(sharedBuffer, fresh.mode(), fresh.format()));
        }

        public void endBatch() {
            for (RenderType type : new ArrayList<>(startedBuilders.keySet())) {
                endBatch(type);
            }
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            if (builder == null) {
                return;
            }
            MeshData mesh = builder.build();
            if (mesh != null) {
                type.setupRenderState();
                BufferUploader.drawWithShader(mesh);
                type.clearRenderState();
            }
        }
    }
}
