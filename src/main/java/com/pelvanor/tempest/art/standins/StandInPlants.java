/*
 * Registers a small set of plant blocks and two berry items, then adds them to a creative tab: a
 * dim glowing bush, a water weed with a two-block tall form, and two berry bushes. Static fields
 * initialise in declaration order, so every block is registered before the berry items that place
 * them. The bushes reach their berry through suppliers because the berry fields are still null
 * when the bushes are built. add collects only blocks that get their own block item into ALL, and
 * register() later marks the glowing bush flammable and fills the tab from ALL plus both berries.
 */
package com.pelvanor.tempest.art.standins;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.TempestSoundTypes;
import com.pelvanor.tempest.art.treesc.PlainsMarshPlants;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.registry.FlammableBlockRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.SeagrassBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.TallSeagrassBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

public final class StandInPlants {

    private StandInPlants() {
    }

    /**
     * Holds only blocks registered with item set to true, in registration order (here the
     * gloamwisp bush and ribbonweed), since the tall form and the bushes have no block item of
     * their own.
     */
    private static final List<Block> ALL = new ArrayList<>();

    /**
     * Placement rule for the gloamwisp bush; it reuses the marsh ground test unchanged.
     */
    public static boolean bankGround(BlockState s) {
        return PlainsMarshPlants.marshGround(s);
    }

    /**
     * Placement rule shared by both berry bushes: plains ground, gravel, or any block in the
     * overworld base stone tag.
     */
    public static boolean coldGround(BlockState s) {
        return PlainsMarshPlants.plainsGround(s) || s.is(Blocks.GRAVEL) || s.is(BlockTags.BASE_STONE_OVERWORLD);
    }

    /**
     * Every state emits light level 3, and the bush gets a block item so it is listed in ALL.
     */
    public static final Block GLOAMWISP_BUSH = add("gloamwisp_bush", new GloamwispBush(BlockBehaviour.Properties.of()
            .setId(key("gloamwisp_bush")).mapColor(MapColor.PLANT).noCollision().instabreak()
            .sound(TempestSoundTypes.steps(SoundType.GRASS)).lightLevel(s -> 3).ignitedByLava()
            .pushReaction(PushReaction.DESTROY)), true);
    public static final Block RIBBONWEED = add("ribbonweed", new Ribbonweed(water("ribbonweed")), true);
    public static final Block TALL_RIBBONWEED = add("tall_ribbonweed", new TallRibbonweed(water("tall_ribbonweed")), false);
    /**
     * The supplier defers reading CRAG_BILBERRY, which is still null at this point in static
     * initialisation; by the time the bush asks for it the field holds the registered item.
     */
    public static final Block CRAG_BILBERRY_BUSH =
            add("crag_bilberry_bush", new BerryBush(StandInPlants::coldGround, () -> StandInPlants.CRAG_BILBERRY, berryBush("crag_bilberry_bush")), false);
    public static final Block FROSTBERRY_BUSH =
            add("frostberry_bush", new BerryBush(StandInPlants::coldGround, () -> StandInPlants.FROSTBERRY, berryBush("frostberry_bush")), false);

    /**
     * The berry is a BlockItem of its bush, so using the berry on valid ground plants the bush; it
     * restores 2 nutrition with a 0.3 saturation modifier.
     */
    public static final Item CRAG_BILBERRY = berry("crag_bilberry", CRAG_BILBERRY_BUSH,
            new FoodProperties.Builder().nutrition(2).saturationModifier(0.3F).build());
    public static final Item FROSTBERRY = berry("frostberry", FROSTBERRY_BUSH,
            new FoodProperties.Builder().nutrition(3).saturationModifier(0.2F).build());

    private static ResourceKey<Block> key(String name) {
        return ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(name));
    }

    /**
     * Shared properties for both ribbonweed forms, so the short and tall blocks look, sound and
     * break alike.
     */
    private static BlockBehaviour.Properties water(String name) {
        return BlockBehaviour.Properties.of().setId(key(name)).mapColor(MapColor.WATER).replaceable().noCollision().instabreak()
                .sound(TempestSoundTypes.steps(SoundType.WET_GRASS)).pushReaction(PushReaction.DESTROY);
    }

    private static BlockBehaviour.Properties berryBush(String name) {
        return BlockBehaviour.Properties.of().setId(key(name)).mapColor(MapColor.PLANT).randomTicks().noCollision()
                .sound(TempestSoundTypes.steps(SoundType.SWEET_BERRY_BUSH)).pushReaction(PushReaction.DESTROY);
    }

    /**
     * Registers the block under the mod id, and when item is true also a BlockItem under the same
     * id, remembering the block for the creative tab.
     */
    private static Block add(String name, Block block, boolean item) {
        Registry.register(BuiltInRegistries.BLOCK, key(name), block);
        if (item) {
            ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
            Registry.register(BuiltInRegistries.ITEM, itemKey, new BlockItem(block, new Item.Properties().setId(itemKey)
                    .useBlockDescriptionPrefix()));
            ALL.add(block);
        }
        return block;
    }

    /**
     * The berry id differs from its bush id, and useItemDescriptionPrefix names it as an item
     * rather than after the bush block.
     */
    private static Item berry(String name, Block bush, FoodProperties food) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key,
                new BlockItem(bush, new Item.Properties().setId(key).food(food).useItemDescriptionPrefix()));
    }

    public static List<Block> all() {
        // Returns an unmodifiable copy, so callers cannot add to or reorder ALL.
        return List.copyOf(ALL);
    }

    public static void register() {
        // Burn chance 60 and spread chance 100 apply to the gloamwisp bush only; the other blocks
        // here get no fire entry.
        FlammableBlockRegistry.getDefaultInstance().add(GLOAMWISP_BUSH, 60, 100);
        ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_blocks"));
        // The listener runs when the tab is built, so it outputs whatever ALL holds then, followed
        // by the two berries in that order.
        CreativeModeTabEvents.modifyOutputEvent(tab).register(out -> {
            ALL.forEach(out::accept);
            out.accept(CRAG_BILBERRY);
            out.accept(FROSTBERRY);
        });
    }

    /**
     * ambient bush that can emit motes in low light, no gameplay effect
     */
    public static class GloamwispBush extends PlainsMarshPlants.Bush {

        /**
         * optional particle hook, nothing is spawned while it is null
         */
        public static Motes motes = null;

        /**
         * The bush may only be placed on ground that passes bankGround.
         */
        public GloamwispBush(Properties props) {
            super(StandInPlants::bankGround, props);
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
            // Reading the static field once into a local keeps the null check and the call on the
            // same value even if motes is reassigned between them.
            Motes m = motes;
            // Roughly 70% of animate ticks produce a mote, and only where the raw local brightness
            // is 13 or less, so a spot at 14 or 15 never shows one.
            if (m != null && random.nextFloat() < 0.7F && level.getMaxLocalRawBrightness(pos) <= 13) {
                m.mote(level, pos, random);
            }
        }

        /**
         * Callback that spawns the visual effect; it receives the random source so it can vary the
         * effect.
         */
        public interface Motes {
            void mote(Level level, BlockPos pos, RandomSource random);
        }
    }

    /**
     * plain ribbonweed, bonemeal grows it into the tall stalk when there is water above
     */
    public static class Ribbonweed extends SeagrassBlock {

        public Ribbonweed(Properties props) {
            super(props);
        }

        /**
         * Replaces the seagrass growth: only when the block above is water does it become a tall
         * ribbonweed pair, lower half here and upper half above, and otherwise bonemeal does
         * nothing.
         */
        @Override
        public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state,
                                    BonemealSource source) {
            BlockState lower = TALL_RIBBONWEED.defaultBlockState();
            BlockPos above = pos.above();
            if (level.getBlockState(above).is(Blocks.WATER)) {
                // UPDATE_CLIENTS sends the change to clients without neighbour updates, and the
                // lower half is set first so the pair is complete once the upper half lands.
                level.setBlock(pos, lower, Block.UPDATE_CLIENTS);
                level.setBlock(above, lower.setValue(TallSeagrassBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_CLIENTS);
            }
        }
    }

    public static class TallRibbonweed extends TallSeagrassBlock {

        public TallRibbonweed(Properties props) {
            super(props);
        }

        /**
         * The tall form has no item, so pick-block gives the short ribbonweed item instead.
         */
        @Override
        protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
            return new ItemStack(RIBBONWEED);
        }
    }

    /**
     * sweet berry bush variant with its own ground and berry, sweet_berry sounds, harvestable past age 1,
     * deals no damage
     */
    public static class BerryBush extends SweetBerryBushBlock {

        private final Predicate<BlockState> ground;
        private final Supplier<Item> berry;

        public BerryBush(Predicate<BlockState> ground, Supplier<Item> berry, Properties props) {
            super(props);
            this.ground = ground;
            this.berry = berry;
        }

        /**
         * Only the supplied ground predicate decides placement, replacing the vanilla ground rule.
         */
        @Override
        protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
            return this.ground.test(state);
        }

        /**
         * Pick-block yields the berry, which is also the item that plants this bush.
         */
        @Override
        protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
            return new ItemStack(this.berry.get());
        }

        /**
         * Left empty and not calling super, so entities inside the bush are neither slowed nor
         * damaged.
         */
        @Override
        protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity,
                                    InsideBlockEffectApplier effects, boolean moved) {
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                                   BlockHitResult hit) {
            // Ages 0 and 1 defer to the vanilla handling; harvesting starts at age 2.
            int age = state.getValue(AGE);
            if (age <= 1) {
                return super.useWithoutItem(state, level, pos, player, hit);
            }
            // Drops, sound and the age reset happen only on the server, while the client still
            // reports success so the use counts as handled.
            if (level instanceof ServerLevel server) {
                // Age 2 gives 1 or 2 berries and age 3 gives 2 or 3, for example age 3 with a
                // random draw of 1 gives 1 + 1 + 1 = 3.
                int n = 1 + server.getRandom().nextInt(2) + (age == 3 ? 1 : 0);
                popResource(server, pos, new ItemStack(this.berry.get(), n));
                // Pitch varies between 0.8 and 1.2.
                server.playSound(null, pos, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, SoundSource.BLOCKS, 1.0F,
                        0.8F + server.getRandom().nextFloat() * 0.4F);
                // Picking returns the bush to age 1, so it can regrow without being replanted.
                server.setBlock(pos, state.setValue(AGE, 1), Block.UPDATE_CLIENTS);
            }
            return InteractionResult.SUCCESS;
        }
    }
}
