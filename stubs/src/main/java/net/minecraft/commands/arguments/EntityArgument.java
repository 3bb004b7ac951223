/** Stand-in for Minecraft's EntityArgument: only what this mod uses; not the real library. */
package net.minecraft.commands.arguments;

public class EntityArgument {
}
