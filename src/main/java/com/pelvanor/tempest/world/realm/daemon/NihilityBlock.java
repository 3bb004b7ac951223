package com.pelvanor.tempest.world.realm.daemon;

import com.pelvanor.tempest.species.EpScale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Nihility: a block without collision that slows whatever enters it and erodes it.
 * Living entities below the Nihility EP threshold take damage; anything else is removed.
 */
public class NihilityBlock extends Block {
  public NihilityBlock(BlockBehaviour.Properties props) {
    super(props);
  }

  /* No collision: entities sink into it. */
  @Override
  protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
    return Shapes.empty();
  }

  /* Faces shared between Nihility blocks are not drawn. */
  @Override
  protected boolean skipRendering(BlockState state, BlockState other, Direction dir) {
    return other.is(this) || super.skipRendering(state, other, dir);
  }

  @Override
  protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean intersects) {
    // Runs on both client and server so movement slows on both; erosion happens only on the
    // server.
    entity.makeStuckInBlock(state, new Vec3(0.55, 0.35, 0.55));
    if (!(level instanceof ServerLevel server)) {
      return;
    }
    erode(server, entity);
  }

  /**
   * Erodes an entity touching Nihility: a living one below the Nihility EP threshold is
   * hurt every 10 ticks, harder the lower its EP; anything not living is discarded.
   */
  public static void erode(ServerLevel level, Entity entity) {
    // Items, projectiles and other non-living entities are removed on first contact.
    if (!(entity instanceof LivingEntity living)) {
      entity.discard();
      return;
    }
    long ep = EpScale.epOf(living);
    if (ep >= DaemonRealm.NIHILITY_EP) {
      return;
    }
    // Keyed to each entity's own tick count, so different entities take damage on different ticks.
    if (living.tickCount % 10 != 0) {
      return;
    }
    // Log scale: ep of 1 or less gives shortfall 1 and 20 damage; ep at the square root of the
    // threshold gives 0.5 and 11; ep just below the threshold gives close to 2. max(1, ep) keeps
    // the log finite.
    float shortfall = (float) Math.clamp(1.0 - Math.log(Math.max(1L, ep)) / Math.log(DaemonRealm.NIHILITY_EP), 0.0, 1.0);
    float amount = 2.0F + 18.0F * shortfall;
    living.hurtServer(level, level.damageSources().source(DaemonRealm.NIHILITY_DAMAGE), amount);
  }
}
