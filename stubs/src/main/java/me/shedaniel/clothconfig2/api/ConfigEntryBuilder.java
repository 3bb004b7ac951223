/** Stand-in for Cloth Config's ConfigEntryBuilder: only what this mod uses; not the real library. */
package me.shedaniel.clothconfig2.api;

public class ConfigEntryBuilder {
}
