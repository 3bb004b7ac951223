package com.pelvanor.tempest.entity.flight;

import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.Vec3;

/**
 * Move control for a flyer: while airborne and not riding, move orders are
 * flown through {@link Flight#step}; on the ground or as a passenger the
 * flight is grounded.
 */
public class FlightMoveControl extends MoveControl<Mob> {
    private final Flight flight;
    private final BooleanSupplier grounded;

    public FlightMoveControl(final Mob mob, final Flight flight, final BooleanSupplier grounded) {
        super(mob);
        this.flight = flight;
        this.grounded = grounded;
    }

    @Override
    public void tick() {
        // Walking inputs are zeroed so the mob's own travel adds nothing to the velocity Flight
        // sets.
        this.mob.setXxa(0.0F);
        this.mob.setYya(0.0F);
        this.mob.setZza(0.0F);
        this.mob.setSpeed(0.0F);

        // Riding another entity counts as grounded.
        if (this.grounded.getAsBoolean() || this.mob.isPassenger()) {
            this.flight.ground();
            this.operation = MoveControl.Operation.WAIT;
            return;
        }

        final Vec3 pos = this.mob.position();
        if (this.operation == MoveControl.Operation.MOVE_TO) {
            // Each move order is flown for one tick, then consumed; it must be renewed each tick
            // to keep flying toward it.
            this.operation = MoveControl.Operation.WAIT;
            // Gravity stays off while flying, so only the velocity from step moves the body.
            this.mob.setNoGravity(true);
            final double cruise = this.flight.spec.cruise * this.speedModifier;
            this.flight.step(this.mob,
                    new Vec3(this.wantedX, this.wantedY, this.wantedZ), cruise);
        } else if (this.mob.isNoGravity() && !this.mob.onGround()) {
            // No move order: a hover spec follows its own motion, anything
            // else flies on ahead.
            if (this.flight.spec.hover) {
                this.flight.observe(this.mob);
            } else {
                // With no order, a non-hover spec flies at 0.7 of cruise toward a point 16 blocks
                // along its level facing, so it holds its heading.
                final double pace = this.flight.spec.cruise * 0.7;
                final Vec3 look =
                        Vec3.directionFromRotation(0.0F, this.mob.getYRot()).scale(16.0);
                this.flight.step(this.mob, pos.add(look), pace);
            }
        } else this.flight.ground();
    }
}
