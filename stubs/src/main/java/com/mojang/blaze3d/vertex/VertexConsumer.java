/** Stand-in for Minecraft's VertexConsumer: only what this mod uses; not the real library. */
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
