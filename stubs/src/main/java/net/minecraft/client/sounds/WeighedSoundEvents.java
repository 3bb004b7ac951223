/** Stand-in for Minecraft's WeighedSoundEvents: only what this mod uses; not the real library. */
package net.minecraft.client.sounds;

import net.minecraft.resources.Identifier;

/** The sound files behind one sound event id. */
public class WeighedSoundEvents {
    private final Identifier location;

    public WeighedSoundEvents(Identifier location) {
        this.location = location;
    }

    public Identifier getLocation() { return location; }
}
