/** Stand-in for Minecraft's NameAndId: only what this mod uses; not the real library. */
package net.minecraft.server.players;

import java.util.UUID;

public record NameAndId(UUID id, String name) {
}
