/** Stand-in for Minecraft's ClientboundStopSoundPacket: only what this mod uses; not the real library. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import org.jspecify.annotations.Nullable;

public record ClientboundStopSoundPacket(@Nullable Identifier name, @Nullable SoundSource source) implements Packet<Object> {
}
