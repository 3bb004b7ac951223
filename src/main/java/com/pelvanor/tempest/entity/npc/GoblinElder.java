/*
 * Goblin elder species of VillageNpc, built on the GOBLIN_ELDER spec: one look and the
 * goblin_elder dialogue. Its ambient, greeting, hurt and death sounds all come from GoblinVoice's
 * ELDER line. Laugh and effort sounds keep the base class's null, so it never laughs or grunts.
 * Against the VillageNpc defaults it is quieter, flees more slowly and seldom strolls.
 */
package com.pelvanor.tempest.entity.npc;

import com.pelvanor.tempest.species.BodySounds;
import com.pelvanor.tempest.species.GoblinVoice;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The goblin elder: a single-look village NPC with dialogue, speaking only with
 * {@link GoblinVoice}'s elder lines.
 */
public class GoblinElder extends VillageNpc {

    public GoblinElder(EntityType<? extends GoblinElder> type, Level level) {
        super(type, level);
    }

    private static final BodySounds.Profile FEET = new BodySounds.Profile(
            BodySounds.Feet.PATTER, BodySounds.Voice.GOBLIN, 1.2f);

    @Override
    public NpcSpecs.Spec spec() {
        return NpcSpecs.GOBLIN_ELDER;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getAmbientSound() {
        // Ambient talk is skipped while talking(), and its volume is also scaled by crowdVolume().
        return GoblinVoice.pick(this, GoblinVoice.Line.ELDER);
    }

    @Override
    protected net.minecraft.sounds.SoundEvent greetSound() {
        // The greeting uses the same elder line pool as the ambient talk.
        return GoblinVoice.pick(this, GoblinVoice.Line.ELDER);
    }

    @Override
    public int getAmbientSoundInterval() {
        // Double the base 80-tick ambient interval.
        return 160;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource source) {
        return GoblinVoice.pick(this, GoblinVoice.Line.ELDER);
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound() {
        return GoblinVoice.pick(this, GoblinVoice.Line.ELDER);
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
        BodySounds.playStep(this, FEET);
        // The body-sound step plays first, then the usual block step sound.
        super.playStepSound(pos, state);
    }

    @Override
    protected double panicSpeed() {
        // Lower than the base 1.4, so a panicking elder runs slower than other residents.
        return 1.15;
    }

    @Override
    protected float strollChance() {
        // 40% of the base per-tick chance of 0.001.
        return 0.0004f; // rarely wanders
    }
}
