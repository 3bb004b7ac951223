/** Stand-in for Cloth Config's ConfigBuilder: only what this mod uses; not the real library. */
package me.shedaniel.clothconfig2.api;

public class ConfigBuilder {
}
