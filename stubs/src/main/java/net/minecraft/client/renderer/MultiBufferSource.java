/** Stand-in for Minecraft's MultiBufferSource: only what this mod uses; not the game. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Hands out one vertex buffer a render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** The frame's buffers; ending a type's batch draws it (nothing here) and drops its buffer. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> building = new HashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return building.computeIfAbsent(type,
                    t -> new BufferBuilder(new ByteBufferBuilder(256), PrimitiveTopology.QUADS, DefaultVertexFormat.ENTITY));
        }

        public void endBatch(RenderType type) {
            building.remove(type);
        }
    }
}
