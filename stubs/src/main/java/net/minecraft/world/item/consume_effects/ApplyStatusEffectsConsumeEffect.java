/** Stand-in for Minecraft's ApplyStatusEffectsConsumeEffect: only what this mod uses; not the real library. */
package net.minecraft.world.item.consume_effects;

public class ApplyStatusEffectsConsumeEffect {
}
