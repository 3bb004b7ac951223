package com.pelvanor.tempest.entity.flight;

import java.util.function.BooleanSupplier;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.BodyRotationControl;

/**
 * Body rotation for a flyer: while {@code onTheWing} says it flies, the body
 * faces the heading directly and the head stays within 75 degrees of it;
 * otherwise the default {@link BodyRotationControl} runs.
 */
public class FlightBodyControl extends BodyRotationControl {
    private final Mob mob;
    private final BooleanSupplier onTheWing;

    public FlightBodyControl(final Mob mob, final BooleanSupplier onTheWing) {
        super(mob);
        this.mob = mob;
        this.onTheWing = onTheWing;
    }

    @Override
    public void clientTick() {
        if (!this.onTheWing.getAsBoolean()) {
            // Off the wing, the default body turning applies.
            super.clientTick();
            return;
        }
        // The body is the heading.
        this.mob.yBodyRot = this.mob.getYRot();
        // The head may look up to 75 degrees off the body; beyond that it is pulled back.
        this.mob.yHeadRot = Mth.rotateIfNecessary(this.mob.yHeadRot, this.mob.yBodyRot, 75.0F);
    }
}
