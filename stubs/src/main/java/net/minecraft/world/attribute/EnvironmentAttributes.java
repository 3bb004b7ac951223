/** Stand-in for Minecraft's EnvironmentAttributes: only what this mod uses; not the real library. */
package net.minecraft.world.attribute;

/** The game's environment attributes. */
public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Boolean> MONSTERS_BURN = new EnvironmentAttribute<>("gameplay/monsters_burn", true);

    private EnvironmentAttributes() {
    }
}
