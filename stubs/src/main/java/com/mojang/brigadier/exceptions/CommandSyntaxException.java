/** Stand-in for Brigadier's CommandSyntaxException: only what this mod uses; not the real library. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
