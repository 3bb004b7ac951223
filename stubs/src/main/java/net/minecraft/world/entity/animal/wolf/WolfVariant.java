/** Stand-in for Minecraft's WolfVariant: only what this mod uses; not the real library. */
package net.minecraft.world.entity.animal.wolf;

/** A wolf coat; the game's data gives them. */
public record WolfVariant(String assetId) {
}
