/** Stand-in for Minecraft's DefaultVertexFormat: only what this mod uses; not the real library. */
package com.mojang.blaze3d.vertex;

import java.util.List;

/**
 * Elements are plain names and the sizes fixed byte counts here, not Minecraft's vertex format
 * element objects.
 */
public final class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat("block",
            List.of("Position", "Color", "UV0", "UV2", "Normal"), 32);
    public static final VertexFormat ENTITY = new VertexFormat("entity",
            List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"), 36);
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color",
            List.of("Position", "Color"), 16);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color",
            List.of("Position", "UV0", "Color"), 24);

    private DefaultVertexFormat() {}
}
