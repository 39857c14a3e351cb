// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType (plain replacement: only what redstonecircuit calls).
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

/** A named batch kind: the vertex format and mode its vertices are written in, and the state it draws with. */
public class RenderType extends RenderStateShard {
    private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            4194304, true, false, CompositeState.builder().setShaderState(RENDERTYPE_SOLID_SHADER).createCompositeState(true));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            786432, true, false, CompositeState.builder().setShaderState(RENDERTYPE_CUTOUT_SHADER).createCompositeState(true));
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, 786432, true, true, CompositeState.builder()
                    .setShaderState(RENDERTYPE_TRANSLUCENT_SHADER).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .createCompositeState(true));
    private static final RenderType LINES = create("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL,
            VertexFormat.Mode.LINES, 1536, false, false, CompositeState.builder()
                    .setShaderState(RENDERTYPE_LINES_SHADER).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL).createCompositeState(false));

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;
    private final CompositeState state;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        super(name);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
        this.state = state;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType lines() {
        return LINES;
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    /**
     * Runs only the shards' setup methods, which are empty in this stub, so drawing a batch sets
     * nothing up; Minecraft's composite render types apply real shader, blending, depth and cull
     * state here.
     */
    @Override
    public void setupRenderState() {
        for (RenderStateShard shard : state.shards) {
            shard.setupRenderState();
        }
    }

    @Override
    public void clearRenderState() {
        for (RenderStateShard shard : state.shards) {
            shard.clearRenderState();
        }
    }

    /** The shards a render type is made of. */
    public static final class CompositeState {
        private final List<RenderStateShard> shards;
        private final boolean outline;

        private CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = List.copyOf(shards);
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private ShaderStateShard shader;
            private TransparencyStateShard transparency;
            private DepthTestStateShard depthTest;
            private WriteMaskStateShard writeMask;
            private CullStateShard cull;

            private CompositeStateBuilder() {
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard shader) {
                this.shader = shader;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard transparency) {
                this.transparency = transparency;
                return this;
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard depthTest) {
                this.depthTest = depthTest;
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard writeMask) {
                this.writeMask = writeMask;
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard cull) {
                this.cull = cull;
                return this;
            }

            /**
             * Builds just five shards, where Minecraft's composite state also carries texture,
             * lightmap, overlay, layering, output and line shards. An unset shader falls back to
             * the position-colour shader here, while Minecraft's builder defaults to no shader.
             */
            public CompositeState createCompositeState(boolean outline) {
                List<RenderStateShard> shards = new ArrayList<>();
                shards.add(shader != null ? shader : POSITION_COLOR_SHADER);
                shards.add(transparency != null ? transparency : NO_TRANSPARENCY);
                shards.add(depthTest != null ? depthTest : LEQUAL_DEPTH_TEST);
                shards.add(writeMask != null ? writeMask : COLOR_DEPTH_WRITE);
                shards.add(cull != null ? cull : CULL);
                return new CompositeState(shards, outline);
            }
        }
    }
}
