/** Stand-in for Minecraft's Display: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Brightness;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jspecify.annotations.Nullable;

/** A display entity: shows something with a transformation; it has no body of its own. */
public abstract class Display extends Entity {
    /**
     * Plain fields that do not reach clients, and the save methods below do nothing; the game's
     * Display keeps these in synced entity data and saves them, along with BlockDisplay's block
     * state.
     */
    private @Nullable Transformation transformation;
    private @Nullable Brightness brightnessOverride;
    private int glowColorOverride = -1;
    private float viewRange = 1.0F;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public @Nullable Transformation getTransformation() {
        return transformation;
    }

    public void setBrightnessOverride(@Nullable Brightness brightness) {
        this.brightnessOverride = brightness;
    }

    public @Nullable Brightness getBrightnessOverride() {
        return brightnessOverride;
    }

    public void setGlowColorOverride(int color) {
        this.glowColorOverride = color;
    }

    public int getGlowColorOverride() {
        return glowColorOverride;
    }

    public void setViewRange(float range) {
        this.viewRange = range;
    }

    public float getViewRange() {
        return viewRange;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    public static class BlockDisplay extends Display {
        private BlockState blockState;

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
            this.blockState = net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        }

        public void setBlockState(BlockState state) {
            this.blockState = state;
        }

        public BlockState getBlockState() {
            return blockState;
        }
    }
}
