/** Stand-in for Minecraft's CommandSourceStack: only what this mod uses; not the real library. */
package net.minecraft.commands;

public class CommandSourceStack {
}
