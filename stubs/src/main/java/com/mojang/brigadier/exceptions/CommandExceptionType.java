/** Stand-in for Brigadier's CommandExceptionType: only what this mod uses; not the real library. */
package com.mojang.brigadier.exceptions;

/** Marks a kind of command error. */
public interface CommandExceptionType {
}
