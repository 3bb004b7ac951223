/*
 * A schooling carp with two looks, at most four health and schools capped at five. Natural spawns
 * roll the look in finalizeSpawn, while a fish released from a bucket keeps the look restored from
 * it.
 */
package com.pelvanor.tempest.entity.beast;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jspecify.annotations.Nullable;

public class SissCarp extends SchoolFish {

    public static final int EP = 30;

    /**
     * Order matters: index 0 is bronze and index 1 is red, as finalizeSpawn relies on.
     */
    private static final String[] LOOKS = {"bronze", "red"};

    public SissCarp(EntityType<? extends SissCarp> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return AbstractFish.createAttributes()
                .add(Attributes.MAX_HEALTH, 4.0);
    }

    @Override
    protected String[] looks() {
        return LOOKS;
    }

    @Override
    protected double swimBps() {
        return 1.2;
    }

    @Override
    protected int fadeColour() {
        return 0x8E7A3A;
    }

    @Override
    public int getMaxSchoolSize() {
        // Caps how many carp gather in one school.
        return 5;
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // Bucket spawns keep the look restored from the bucket; otherwise one in eight is red.
        if (reason != EntitySpawnReason.BUCKET) {
            // Set before the base finalizeSpawn runs, so the look is in place for the rest of
            // spawning.
            setLook(this.random.nextInt(8) == 0 ? 1 : 0);
        }
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    @Override
    public ItemStack getBucketItemStack() {
        return new ItemStack(WaterCreatures.SISS_CARP_BUCKET);
    }
}
