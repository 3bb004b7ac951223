/** Stand-in for Minecraft's SharedSuggestionProvider: only what this mod uses; not the real library. */
package net.minecraft.commands;

public class SharedSuggestionProvider {
}
