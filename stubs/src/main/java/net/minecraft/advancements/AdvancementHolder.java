/** Stand-in for Minecraft's AdvancementHolder: only what this mod uses; not the real library. */
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id, Advancement value) {
}
