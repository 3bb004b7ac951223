/** Stand-in for Minecraft's ToolMaterial: only what this mod uses; not the real library. */
package net.minecraft.world.item;

/** A tool material: durability, mining speed and attack bonus. */
public record ToolMaterial(int durability, float speed, float attackDamageBonus, int enchantmentValue) {
    public static final ToolMaterial DIAMOND = new ToolMaterial(1561, 8.0F, 3.0F, 10);
    public static final ToolMaterial NETHERITE = new ToolMaterial(2031, 9.0F, 4.0F, 15);
}
