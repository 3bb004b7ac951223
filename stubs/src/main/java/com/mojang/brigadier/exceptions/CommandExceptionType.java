/** Small working replacement for Brigadier's CommandExceptionType: only what this mod uses, written from its callers; not the real library. */
package com.mojang.brigadier.exceptions;

/** Marks a kind of command error. */
public interface CommandExceptionType {
}
