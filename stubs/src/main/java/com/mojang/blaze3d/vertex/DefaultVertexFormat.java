// Stand-in for Mojang's com.mojang.blaze3d.vertex.DefaultVertexFormat (plain replacement: the vanilla vertex layouts).
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {
    /**
     * Takes 32 bytes per vertex; vanilla reaches 32 with a 3-byte normal plus padding, not a
     * 4-byte Normal.
     */
    public static final VertexFormat BLOCK = new VertexFormat("block", List.of(VertexFormatElement.POSITION,
            VertexFormatElement.COLOR, VertexFormatElement.UV0, VertexFormatElement.UV2, VertexFormatElement.NORMAL));
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity", List.of(VertexFormatElement.POSITION,
            VertexFormatElement.COLOR, VertexFormatElement.UV0, VertexFormatElement.UV1, VertexFormatElement.UV2,
            VertexFormatElement.NORMAL));
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color",
            List.of(VertexFormatElement.POSITION, VertexFormatElement.COLOR));
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("position_color_normal",
            List.of(VertexFormatElement.POSITION, VertexFormatElement.COLOR, VertexFormatElement.NORMAL));

    private DefaultVertexFormat() {
    }
}
