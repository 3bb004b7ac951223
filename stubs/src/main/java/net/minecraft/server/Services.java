/** Stand-in for Minecraft's Services: only what this mod uses; not the real library. */
package net.minecraft.server;

import net.minecraft.server.players.UserNameToIdResolver;

public record Services(UserNameToIdResolver nameToIdCache) {
}
