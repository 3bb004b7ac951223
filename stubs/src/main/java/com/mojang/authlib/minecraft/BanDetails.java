/** Stand-in for Mojang authlib's BanDetails: only what this mod uses; not the real library. */
package com.mojang.authlib.minecraft;

import java.time.Instant;
import java.util.UUID;
import org.jspecify.annotations.Nullable;

public record BanDetails(UUID id, @Nullable Instant expires, @Nullable String reason, @Nullable String reasonMessage) {
}
