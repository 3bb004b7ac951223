/** Stand-in for Minecraft's Advancement: only what this mod uses; not the real library. Its named criteria. */
package net.minecraft.advancements;

import java.util.Map;

public record Advancement(Map<String, Object> criteria) {
}
