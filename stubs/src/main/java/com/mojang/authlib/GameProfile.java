/** Stand-in for Mojang's GameProfile: only what this mod uses; not the real library. */
package com.mojang.authlib;

import java.util.UUID;

/** A player's id and name. */
public record GameProfile(UUID id, String name) {
}
