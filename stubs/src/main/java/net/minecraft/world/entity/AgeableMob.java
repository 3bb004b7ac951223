/** Stand-in for Minecraft's AgeableMob: only what this mod uses; not the real library. */
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import org.jspecify.annotations.Nullable;

public abstract class AgeableMob extends PathfinderMob {
    public static final int BABY_START_AGE = -24000;
    protected int age;
    protected int forcedAge;
    protected int forcedAgeTimer;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    @Override
    public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                                  EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        if (data == null) data = new AgeableMobGroupData(true);
        AgeableMobGroupData group = (AgeableMobGroupData) data;
        if (group.isShouldSpawnBaby() && group.getGroupSize() > 0 && random.nextFloat() <= group.getBabySpawnChance()) {
            setAge(BABY_START_AGE);
        }
        group.increaseGroupSizeByOne();
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    public abstract @Nullable AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner);

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        boolean wasBaby = isBaby();
        this.age = age;
        if (wasBaby != isBaby()) {
            ageBoundaryReached();
            refreshDimensions();
        }
    }

    public void ageUp(int seconds, boolean forced) {
        int a = getAge();
        a += seconds * 20;
        if (a > 0) a = 0;
        int delta = a - getAge();
        setAge(a);
        // An age that reaches 0 stays 0 here, while the game's AgeableMob then sets the age to the
        // accumulated forcedAge. Example: age -100 and ageUp(10, true): 200 ticks give 100,
        // clamped to 0, and forcedAge rises by 100; the game would then set the age to 100, this
        // stub leaves it at 0.
        if (forced) {
            forcedAge += delta;
            if (forcedAgeTimer == 0) forcedAgeTimer = 40;
        }
    }

    public void ageUp(int seconds) {
        ageUp(seconds, false);
    }

    protected void ageBoundaryReached() {
    }

    @Override
    public boolean isBaby() {
        return age < 0;
    }

    public void setBaby(boolean baby) {
        setAge(baby ? BABY_START_AGE : 0);
    }

    public boolean canBreed() {
        return false;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (isAlive()) {
            if (age < 0) setAge(age + 1);
            else if (age > 0) setAge(age - 1);
        }
        if (forcedAgeTimer > 0) forcedAgeTimer--;
    }

    public static class AgeableMobGroupData implements SpawnGroupData {
        private int groupSize;
        private final boolean shouldSpawnBaby;
        private final float babySpawnChance;

        public AgeableMobGroupData(boolean shouldSpawnBaby, float babySpawnChance) {
            this.shouldSpawnBaby = shouldSpawnBaby;
            this.babySpawnChance = babySpawnChance;
        }

        public AgeableMobGroupData(boolean shouldSpawnBaby) {
            this(shouldSpawnBaby, 0.05F);
        }

        public AgeableMobGroupData(float babySpawnChance) {
            this(true, babySpawnChance);
        }

        public int getGroupSize() {
            return groupSize;
        }

        public void increaseGroupSizeByOne() {
            groupSize++;
        }

        public boolean isShouldSpawnBaby() {
            return shouldSpawnBaby;
        }

        public float getBabySpawnChance() {
            return babySpawnChance;
        }
    }
}
