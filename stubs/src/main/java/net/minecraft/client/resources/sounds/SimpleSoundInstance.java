/** Stand-in for Minecraft's SimpleSoundInstance: only what this mod uses; not the real library. */
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** A sound played once. */
public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch,
                               double x, double y, double z, boolean relative) {
        super(sound, source, SoundInstance.createUnseededRandom());
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
        // In this stub attenuation comes from the relative flag, while Minecraft's constructors
        // take it as a separate argument.
        this.attenuation = relative ? Attenuation.NONE : Attenuation.LINEAR;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, SoundSource.UI, volume, pitch, 0.0, 0.0, 0.0, true);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return forUI(sound, pitch, 0.25F);
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        return forUI(sound.value(), pitch);
    }

    public static SimpleSoundInstance forMusic(SoundEvent sound) {
        return new SimpleSoundInstance(sound, SoundSource.MUSIC, 1.0F, 1.0F, 0.0, 0.0, 0.0, true);
    }
}
