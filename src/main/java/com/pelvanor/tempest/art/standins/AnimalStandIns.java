/*
 * Registers two blocks, each with a block item of the same id, and appends both to the mod's
 * existing block tab. The blocks are registered by this class's static fields when the class first
 * loads, so calling register() also triggers that registration before it adds flammability and tab
 * entries. The bloom's cycle runs from random ticks, which fill its nectar in daylight, to a
 * bottle or shears use at full nectar, which yields honey items and resets it to empty, restarting
 * the ticks. Each block's sounds are a vanilla set passed through TempestSoundTypes.steps, which
 * swaps in the mod's step sound where one is mapped.
 */
package com.pelvanor.tempest.art.standins;

import com.pelvanor.tempest.PelvanorTempest;
import com.pelvanor.tempest.art.TempestSoundTypes;
import com.pelvanor.tempest.art.treesc.PlainsMarshPlants;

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
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Animal-themed stand-in blocks: a honey-bearing bloom and a self-lit marsh moss, both added to
 * the mod's block tab.
 */
public final class AnimalStandIns {

    private AnimalStandIns() {}

    /** Bloom ripeness 0–3; a ripe bloom can be bottled or sheared. */
    public static final IntegerProperty NECTAR = IntegerProperty.create("nectar", 0, 3);

    /**
     * The block key and the item key built in add share one path, so each item's id matches its
     * block's.
     */
    private static ResourceKey<Block> key(String path) {
        return ResourceKey.create(Registries.BLOCK, PelvanorTempest.id(path));
    }

    /**
     * Registers the block first, then a block item under the same id; useBlockDescriptionPrefix
     * makes the item's name come from the block's translation key. Returns the block so a static
     * field can hold it.
     */
    private static Block add(String path, Block block) {
        Registry.register(BuiltInRegistries.BLOCK, key(path), block);
        ResourceKey<Item> item = ResourceKey.create(Registries.ITEM, PelvanorTempest.id(path));
        Registry.register(BuiltInRegistries.ITEM, item,
                new BlockItem(block, new Item.Properties().setId(item).useBlockDescriptionPrefix()));
        return block;
    }

    /**
     * A flowering bush that ripens in daylight. When full, a glass bottle takes a honey bottle
     * or shears drop honeycomb, and the bloom resets.
     */
    public static final Block JURA_HONEYBLOOM = add("jura_honeybloom", new Honeybloom(BlockBehaviour.Properties.of()
            .setId(key("jura_honeybloom"))
            .mapColor(MapColor.COLOR_YELLOW)
            .noCollision().instabreak().randomTicks()
            .sound(TempestSoundTypes.steps(SoundType.FLOWERING_AZALEA))
            .ignitedByLava()
            .pushReaction(PushReaction.DESTROY)));

    /** A self-lit moss block at full light level. */
    public static final Block MARSH_LANTERN_MOSS = add("marsh_lantern_moss", new Block(BlockBehaviour.Properties.of()
            .setId(key("marsh_lantern_moss"))
            .mapColor(MapColor.COLOR_LIGHT_GREEN)
            .strength(0.3f)
            .lightLevel(state -> 15)
            .sound(TempestSoundTypes.steps(SoundType.FROGLIGHT))));

    public static void register() {
        // Fabric's burn and spread chances, 60 and 100, let fire catch and consume the bloom; the
        // moss is not registered here.
        FlammableBlockRegistry.getDefaultInstance().add(JURA_HONEYBLOOM, 60, 100);
        ResourceKey<CreativeModeTab> tab = ResourceKey.create(Registries.CREATIVE_MODE_TAB, PelvanorTempest.id("pelvanor_blocks"));
        // The tab is looked up by id and defined elsewhere; entries are appended in the order they
        // are accepted.
        CreativeModeTabEvents.modifyOutputEvent(tab).register((CreativeModeTabEvents.ModifyOutput) out -> {
            out.accept(JURA_HONEYBLOOM);
            out.accept(MARSH_LANTERN_MOSS);
        });
    }

    public static class Honeybloom extends PlainsMarshPlants.Bush {
        public static final int FULL = 3;

        public Honeybloom(BlockBehaviour.Properties props) {
            super(PlainsMarshPlants::plainsGround, props);
            // NECTAR must already be set when this runs, which holds because its static field is
            // declared above the static fields that construct this block. New blooms start empty
            // at 0.
            registerDefaultState(stateDefinition.any().setValue(NECTAR, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(NECTAR);
        }

        @Override
        protected boolean isRandomlyTicking(BlockState state) {
            // Once nectar reaches FULL the block stops receiving random ticks, so randomTick never
            // raises it past 3 and a full bloom waits for harvest.
            return state.getValue(NECTAR) < FULL;
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // Each step needs daylight and a one-in-five roll, so going from 0 to 3 takes on
            // average 15 qualifying ticks (3 steps × 5).
            if (level.isBrightOutside() && random.nextInt(5) == 0) {
                // UPDATE_CLIENTS sends the new state to clients without notifying neighbours.
                level.setBlock(pos, state.setValue(NECTAR, state.getValue(NECTAR) + 1), Block.UPDATE_CLIENTS);
            }
        }

        @Override
        protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
            // Only a full bloom with a bottle or shears is harvested; any other item, or an unripe
            // bloom, goes to the parent's handling below.
            if (state.getValue(NECTAR) >= FULL && (stack.is(Items.GLASS_BOTTLE) || stack.is(Items.SHEARS))) {
                // Items, sounds and state change on the server only; the client skips this block
                // but still returns SUCCESS, so both sides treat the use as handled.
                if (level instanceof ServerLevel server) {
                    if (stack.is(Items.GLASS_BOTTLE)) {
                        // createFilledResult uses up one bottle and hands back the honey bottle,
                        // in the hand or the inventory depending on the stack and game mode.
                        player.setItemInHand(hand, ItemUtils.createFilledResult(stack, player,
                                new ItemStack(Items.HONEY_BOTTLE)));
                        server.playSound(null, pos, SoundEvents.BOTTLE_FILL, SoundSource.BLOCKS, 1, 1);
                    } else {
                        // nextInt(2) yields 0 or 1, so one or two honeycomb drop; the shears then
                        // lose one point of durability.
                        popResource(server, pos, new ItemStack(Items.HONEYCOMB, 1 + server.getRandom().nextInt(2)));
                        stack.hurtAndBreak(1, player, hand);
                        server.playSound(null, pos, SoundEvents.BEEHIVE_SHEAR, SoundSource.BLOCKS, 1, 1);
                    }
                    // Resetting to 0 makes isRandomlyTicking true again, so ripening starts over.
                    server.setBlock(pos, state.setValue(NECTAR, 0), Block.UPDATE_CLIENTS);
                }
                return InteractionResult.SUCCESS;
            }
            return super.useItemOn(stack, state, level, pos, player, hand, hit);
        }
    }
}
