/*
 * Builds one complete wood family: log, wood, their stripped forms, planks, stairs, slab, fence,
 * gate, door, trapdoor, button, pressure plate, leaves and sapling. Each is named from the set
 * name with a fixed prefix or suffix and registered through an Adder. Three constructors feed one
 * private constructor, which either creates every block or reuses an existing log, wood, planks,
 * leaves and sapling. After construction, register(whole) sets up axe stripping and fire values,
 * and `whole` decides whether the blocks that may have been reused are included.
 */
package com.pelvanor.tempest.art.treesb;

import com.pelvanor.tempest.art.TempestSoundTypes;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class WoodSetB {
    public final String name;
    /**
     * On the reuse path, log, wood and planks (and leaves and sapling below) refer to blocks
     * registered elsewhere rather than by this set.
     */
    public final Block log, wood, strippedLog, strippedWood, planks;
    public final Block stairs, slab, fence, gate, door, trapdoor, button, plate;
    public final Block leaves, sapling;

    /**
     * Package-level form that registers through TreesB::add, so every block also lands in TreesB's
     * ALL list and its creative tab.
     */
    WoodSetB(String name, MapColor bark, MapColor inner, net.minecraft.world.level.block.state.properties.WoodType type,
             net.minecraft.world.level.block.state.properties.BlockSetType setType,
             java.util.function.Function<BlockBehaviour.Properties, Block> leavesMaker, BlockBehaviour.Properties leafProps,
             java.util.function.Function<BlockBehaviour.Properties, Block> saplingMaker) {
        this(TreesB::add, name, bark, inner, type, setType, null, null, null, leavesMaker, leafProps, saplingMaker, null);
    }

    // Registers every block of the set, including log, wood, planks, leaves and sapling, through the given adder.
    public WoodSetB(Adder adder, String name, MapColor bark, MapColor inner, net.minecraft.world.level.block.state.properties.WoodType type,
                    net.minecraft.world.level.block.state.properties.BlockSetType setType,
                    java.util.function.Function<BlockBehaviour.Properties, Block> leavesMaker, BlockBehaviour.Properties leafProps,
                    java.util.function.Function<BlockBehaviour.Properties, Block> saplingMaker) {
        // With an outside adder, the blocks go wherever that adder puts them and are not recorded
        // by TreesB unless the adder does so.
        this(adder, name, bark, inner, type, setType, null, null, null, leavesMaker, leafProps, saplingMaker, null);
    }

    // Reuses already registered log, wood, planks, leaves and sapling; only the remaining blocks are added.
    WoodSetB(String name, MapColor inner, net.minecraft.world.level.block.state.properties.WoodType type,
             net.minecraft.world.level.block.state.properties.BlockSetType setType,
             Block log, Block wood, Block planks, Block leaves, Block sapling) {
        // bark is passed as null here, which is fine because bark is only read when the log or
        // wood is created; leaves and sapling travel in the `old` array.
        this(TreesB::add, name, null, inner, type, setType, log, wood, planks, null, null, null, new Block[]{leaves, sapling});
    }

    /**
     * Blocks are created in field order, each one registered at once by the adder.
     */
    private WoodSetB(Adder adder, String name, MapColor bark, MapColor inner, net.minecraft.world.level.block.state.properties.WoodType type,
                     net.minecraft.world.level.block.state.properties.BlockSetType setType,
                     Block oldLog, Block oldWood, Block oldPlanks,
                     java.util.function.Function<BlockBehaviour.Properties, Block> leavesMaker, BlockBehaviour.Properties leafProps,
                     java.util.function.Function<BlockBehaviour.Properties, Block> saplingMaker, Block[] old) {
        this.name = name;
        // logProperties takes the top colour, then the side colour, so the log shows the inner
        // colour when upright and the bark colour when lying down; wood is bark on both.
        log = oldLog != null ? oldLog : add(adder, name + "_log", RotatedPillarBlock::new, Blocks.logProperties(inner, bark, TempestSoundTypes.steps(SoundType.WOOD)));
        wood = oldWood != null ? oldWood : add(adder, name + "_wood", RotatedPillarBlock::new, Blocks.logProperties(bark, bark, TempestSoundTypes.steps(SoundType.WOOD)));
        strippedLog = add(adder, "stripped_" + name + "_log", RotatedPillarBlock::new, Blocks.logProperties(inner, inner, TempestSoundTypes.steps(SoundType.WOOD)));
        strippedWood = add(adder, "stripped_" + name + "_wood", RotatedPillarBlock::new, Blocks.logProperties(inner, inner, TempestSoundTypes.steps(SoundType.WOOD)));
        planks = oldPlanks != null ? oldPlanks : add(adder, name + "_planks", Block::new, planks(inner));
        // Planks must exist before this line because the stairs lambda runs inside add and copies
        // base's default state immediately.
        Block base = planks;
        stairs = add(adder, name + "_stairs", p -> new StairBlock(base.defaultBlockState(), p), planks(inner));
        slab = add(adder, name + "_slab", SlabBlock::new, planks(inner));
        fence = add(adder, name + "_fence", FenceBlock::new, planks(inner));
        gate = add(adder, name + "_fence_gate", p -> new FenceGateBlock(type, p), planks(inner).forceSolidOn());
        // DoubleHighBlockItem places both halves of the door, unlike a plain BlockItem.
        door = add(adder, name + "_door", p -> new DoorBlock(setType, p), planks(inner).strength(3F).noOcclusion().pushReaction(PushReaction.DESTROY), DoubleHighBlockItem::new);
        trapdoor = add(adder, name + "_trapdoor", p -> new TrapDoorBlock(setType, p), planks(inner).strength(3F).noOcclusion().isValidSpawn((s, l, p, e) -> false));
        // The button's properties do not come from planks(), so it has no map colour or wood
        // sound; 30 is how many ticks it stays pressed.
        button = add(adder, name + "_button", p -> new ButtonBlock(setType, 30, p), BlockBehaviour.Properties.of().noCollision().strength(0.5F).pushReaction(PushReaction.DESTROY));
        plate = add(adder, name + "_pressure_plate", p -> new PressurePlateBlock(setType, p), planks(inner).forceSolidOn().noCollision().strength(0.5F).pushReaction(PushReaction.DESTROY));
        // old[0] is leaves and old[1] is sapling; when old is null, leavesMaker, leafProps and
        // saplingMaker must be non-null.
        if (old != null) { leaves = old[0]; sapling = old[1]; }
        else { leaves = add(adder, name + "_leaves", leavesMaker, leafProps); sapling = add(adder, name + "_sapling", saplingMaker, TreesB.plant().randomTicks()); }
    }

    /**
     * Default-item overload; both helpers only forward to the adder so the constructor lines stay
     * short.
     */
    private static Block add(Adder adder, String name, java.util.function.Function<BlockBehaviour.Properties, Block> make, BlockBehaviour.Properties props) {
        return adder.add(name, make, props, BlockItem::new);
    }

    private static Block add(Adder adder, String name, java.util.function.Function<BlockBehaviour.Properties, Block> make, BlockBehaviour.Properties props, java.util.function.BiFunction<Block, Item.Properties, Item> item) {
        return adder.add(name, make, props, item);
    }

    /**
     * Same shape as TreesB.add, which is what lets TreesB::add serve as an Adder.
     */
    public interface Adder {
        Block add(String name, java.util.function.Function<BlockBehaviour.Properties, Block> make, BlockBehaviour.Properties props, java.util.function.BiFunction<Block, Item.Properties, Item> item);
    }

    /**
     * Leaves randomly tick, block no light, stop no mobs from spawning, neither suffocate nor
     * block vision, conduct no redstone and break when a piston pushes them.
     */
    public static BlockBehaviour.Properties leafProps(MapColor c) {
        return BlockBehaviour.Properties.of().mapColor(c).strength(0.2F).randomTicks()
                .sound(TempestSoundTypes.steps(SoundType.GRASS)).noOcclusion().isValidSpawn((s, l, p, e) -> false).isSuffocating((s, l, p) -> false)
                .isViewBlocking((s, l, p, box) -> false).ignitedByLava().pushReaction(PushReaction.DESTROY).isRedstoneConductor((s, l, p) -> false);
    }

    /**
     * A new Properties on each call, since every block needs its own object once add sets its id
     * on it.
     */
    private static BlockBehaviour.Properties planks(MapColor c) {
        return BlockBehaviour.Properties.of().mapColor(c).instrument(NoteBlockInstrument.BASS)
                .strength(2.0F, 3.0F).sound(TempestSoundTypes.steps(SoundType.WOOD)).ignitedByLava();
    }

    /**
     * Doors, trapdoors, buttons and pressure plates never get fire values here.
     */
    public void register(boolean whole) {
        net.fabricmc.fabric.api.item.v1.BlockTransformerHelper.registerStripping(log, strippedLog);
        net.fabricmc.fabric.api.item.v1.BlockTransformerHelper.registerStripping(wood, strippedWood);
        net.fabricmc.fabric.api.registry.FlammableBlockRegistry fire = net.fabricmc.fabric.api.registry.FlammableBlockRegistry.getDefaultInstance();
        for (Block b : new Block[]{strippedLog, strippedWood}) {
            fire.add(b, 5, 5);
        }
        for (Block b : new Block[]{stairs, slab, fence, gate}) {
            fire.add(b, 5, 20);
        }
        // Skipped when false so that blocks the set only reused get no stripping-independent fire
        // entries from this set.
        if (whole) {
            fire.add(log, 5, 5);
            fire.add(wood, 5, 5);
            fire.add(planks, 5, 20);
            fire.add(leaves, 30, 60);
        }
    }
}
