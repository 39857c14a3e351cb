// Stand-in for Minecraft's net.minecraft.client.renderer.RenderStateShard (plain replacement: only what redstonecircuit calls).
package net.minecraft.client.renderer;

/** A named piece of render state with what it sets up and clears; nothing reaches a GPU here. */
public abstract class RenderStateShard {
    public static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard("position_color");
    public static final ShaderStateShard RENDERTYPE_LINES_SHADER = new ShaderStateShard("rendertype_lines");
    public static final ShaderStateShard RENDERTYPE_SOLID_SHADER = new ShaderStateShard("rendertype_solid");
    public static final ShaderStateShard RENDERTYPE_CUTOUT_SHADER = new ShaderStateShard("rendertype_cutout");
    public static final ShaderStateShard RENDERTYPE_TRANSLUCENT_SHADER = new ShaderStateShard("rendertype_translucent");
    public static final ShaderStateShard RENDERTYPE_ENTITY_CUTOUT_SHADER = new ShaderStateShard("rendertype_entity_cutout");
    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_CULL_SHADER =
            new ShaderStateShard("rendertype_entity_translucent_cull");
    public static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency");
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    public static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always");
    public static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=");
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard("color_write");
    public static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard("color_depth_write");
    public static final CullStateShard NO_CULL = new CullStateShard("no_cull");
    public static final CullStateShard CULL = new CullStateShard("cull");

    protected final String name;

    protected RenderStateShard(String name) {
        this.name = name;
    }

    /**
     * Empty here, so no shard changes any render state. In Minecraft each shard is built with
     * setup and clear actions (binding a shader, enabling blending, setting the depth test or
     * culling) that these methods run.
     */
    public void setupRenderState() {
    }

    public void clearRenderState() {
    }

    @Override
    public String toString() {
        return name;
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String name) {
            super(name);
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String name) {
            super(name);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(String name) {
            super(name);
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(String name) {
            super(name);
        }
    }
}
