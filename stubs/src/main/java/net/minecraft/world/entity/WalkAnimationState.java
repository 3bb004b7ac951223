/** Stand-in for Minecraft's WalkAnimationState: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

/** How far and how fast a body's legs have moved, for walk animations. */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;
    private float positionScale = 1.0F;

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void update(float target, float factor, float scale) {
        speedOld = speed;
        speed += (target - speed) * factor;
        position += speed;
        positionScale = scale;
    }

    public void stop() {
        speedOld = 0.0F;
        speed = 0.0F;
        position = 0.0F;
    }

    public float speed() {
        return speed;
    }

    public float speed(float partialTick) {
        return Math.min(speedOld + (speed - speedOld) * partialTick, 1.0F);
    }

    public float position() {
        return position * positionScale;
    }

    public float position(float partialTick) {
        return (position - speed * (1.0F - partialTick)) * positionScale;
    }

    public boolean isMoving() {
        return speed > 1.0E-5F;
    }
}
