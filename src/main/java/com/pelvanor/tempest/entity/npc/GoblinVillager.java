/*
 * Village goblin species of VillageNpc, built on the GOBLIN_VILLAGER spec. Each voice hook gets
 * its own GoblinVoice line: chatter, greeting, laugh, grunt, hurt and death. Since laughSound is
 * set, the base playAmbientSound's one-in-seven roll can play a laugh instead of chatter. Grunts
 * sound on half of its server-side jumps and on each landed hit. Wandering and panic keep the base
 * defaults.
 */
package com.pelvanor.tempest.entity.npc;

import com.pelvanor.tempest.species.BodySounds;
import com.pelvanor.tempest.species.GoblinVoice;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A goblin of the village, voiced with {@link GoblinVoice}'s chatter, greeting, laugh, grunt,
 * hurt and death lines.
 */
public class GoblinVillager extends VillageNpc {

    public GoblinVillager(EntityType<? extends GoblinVillager> type, Level level) {
        super(type, level);
    }

    /** Footstep profile of the goblin. */
    private static final BodySounds.Profile FEET = new BodySounds.Profile(
            BodySounds.Feet.PATTER, BodySounds.Voice.GOBLIN, 1.0f);

    @Override
    public NpcSpecs.Spec spec() {
        // Three looks, so finalizeSpawn rolls look 0 to 2. The null dialogue id makes talkTo fall
        // back to onGreet: the goblin faces the player for 50 ticks.
        return NpcSpecs.GOBLIN_VILLAGER;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getAmbientSound() {
        // Chatter is the fallback when the laugh roll misses.
        return GoblinVoice.pick(this, GoblinVoice.Line.CHATTER);
    }

    @Override
    protected net.minecraft.sounds.SoundEvent greetSound() {
        return GoblinVoice.pick(this, GoblinVoice.Line.GREETING);
    }

    @Override
    protected net.minecraft.sounds.SoundEvent laughSound() {
        return GoblinVoice.pick(this, GoblinVoice.Line.LAUGH);
    }

    @Override
    protected net.minecraft.sounds.SoundEvent effortSound() {
        return GoblinVoice.pick(this, GoblinVoice.Line.GRUNT);
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource source) {
        return GoblinVoice.pick(this, GoblinVoice.Line.HURT);
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound() {
        return GoblinVoice.pick(this, GoblinVoice.Line.DEATH);
    }

    @Override
    public float getVoicePitch() {
        return GoblinVoice.pitch(this);
    }

    @Override
    protected float getSoundVolume() {
        return GoblinVoice.volume(this);
    }

    @Override
    protected void playStepSound(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // The goblin step plays first, then the usual block step sound.
        BodySounds.playStep(this, FEET);
        super.playStepSound(pos, state);
    }
}
