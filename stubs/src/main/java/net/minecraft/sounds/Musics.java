/** Stand-in for Minecraft's Musics: only what this mod uses; not the real library. */
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class Musics {
    private Musics() {
    }

    public static final Music MENU = new Music(Holder.direct(SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("music.menu"))),
            20, 600, true);
}
