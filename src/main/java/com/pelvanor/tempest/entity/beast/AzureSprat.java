/*
 * Defines a small blue schooling fish on top of SchoolFish, supplying stock fish attributes, a
 * single look, a swim speed, a fade colour, a school cap of 10 and the bucket it is caught into.
 */
package com.pelvanor.tempest.entity.beast;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** AZURE SPRAT — a small blue schooling fish, worth 15 EP, schooling up to 10. */
public class AzureSprat extends SchoolFish {
    /**
     * Point value for this fish, read from outside the class.
     */
    public static final int EP = 15;
    /**
     * One entry only, so looks() offers no variation between sprats.
     */
    private static final String[] LOOKS = {"azure"};

    public static AttributeSupplier.Builder attributes() {
        return AbstractFish.createAttributes();
    }

    public AzureSprat(EntityType<? extends AzureSprat> type, Level level) {
        super(type, level);
    }

    @Override protected String[] looks() { return LOOKS; }
    @Override protected double swimBps() { return 1.0; }
    @Override protected int fadeColour() { return 0x5C96EC; }
    @Override public int getMaxSchoolSize() { return 10; }
    /**
     * A fresh stack on each call, built from the bucket item registered in WaterCreatures.
     */
    @Override public ItemStack getBucketItemStack() {
        return new ItemStack(WaterCreatures.AZURE_SPRAT_BUCKET);
    }
}
