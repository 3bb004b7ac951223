/*
 * Creates the full block family of one tree species in its constructor, adding each block to a
 * list chosen by the caller through TreesA.add and keeping it in a public final field. Two
 * MapColor arguments set the colours: bark for outer faces, and inner for ends, stripped blocks
 * and all plank shapes. Leaves and sapling come from caller-supplied factories, so different leaf
 * and sapling classes share this code. register() is separate; it links stripping pairs and fire
 * behaviour for the blocks already built.
 */
package com.pelvanor.tempest.art.treesa;

import com.pelvanor.tempest.art.TempestSoundTypes;

import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.item.v1.BlockTransformerHelper;
import net.fabricmc.fabric.api.registry.FlammableBlockRegistry;
import net.minecraft.world.item.DoubleHighBlockItem;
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
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The blocks of one wood: logs, wood, stripped variants, planks and their
 * shapes, door, trapdoor, button, pressure plate, leaves and sapling.
 * {@link #register} sets up stripping and flammability.
 */
public final class WoodSet {
    public final String name;
    public final Block log, wood, strippedLog, strippedWood, planks, stairs, slab, fence, gate,
            door, trapdoor, button, plate, leaves, sapling;

    WoodSet(String name, MapColor bark, MapColor inner, Function<BlockBehaviour.Properties, Block> leavesMaker, MapColor leafColor,
            Function<BlockBehaviour.Properties, Block> saplingMaker) {
        // Without a list argument, the blocks go into TreesA.ALL.
        this(TreesA.ALL, name, bark, inner, leavesMaker, leafColor, saplingMaker);
    }

    WoodSet(List<Block> into, String name, MapColor bark, MapColor inner,
            Function<BlockBehaviour.Properties, Block> leavesMaker, MapColor leafColor,
            Function<BlockBehaviour.Properties, Block> saplingMaker) {
        this.name = name;
        // Pillares
        log = TreesA.add(into, name + "_log", RotatedPillarBlock::new, Blocks.logProperties(inner, bark, TempestSoundTypes.steps(SoundType.WOOD)));
        // Blocks.logProperties takes the colour for the axis ends first, then the sides: logs show
        // inner ends and bark sides, wood shows bark all round, and both stripped forms show inner
        // all round.
        wood = TreesA.add(into, name + "_wood", RotatedPillarBlock::new, Blocks.logProperties(bark, bark, TempestSoundTypes.steps(SoundType.WOOD)));
        strippedLog = TreesA.add(into, "stripped_" + name + "_log", RotatedPillarBlock::new, Blocks.logProperties(inner, inner, TempestSoundTypes.steps(SoundType.WOOD)));
        strippedWood = TreesA.add(into, "stripped_" + name + "_wood", RotatedPillarBlock::new, Blocks.logProperties(inner, inner, TempestSoundTypes.steps(SoundType.WOOD)));
        // Derivados
        planks = TreesA.add(into, name + "_planks", Block::new, planks(inner));
        // Stairs copy the planks' default state as their model, so planks must be built before
        // stairs.
        Block base = planks;
        stairs = TreesA.add(into, name + "_stairs", p -> new StairBlock(base.defaultBlockState(), p), planks(inner));
        slab = TreesA.add(into, name + "_slab", SlabBlock::new, planks(inner));
        fence = TreesA.add(into, name + "_fence", FenceBlock::new, planks(inner));
        // Each planks(inner) call makes a new Properties, so forceSolidOn or strength(3f) chained
        // onto one affects only that block.
        gate = TreesA.add(into, name + "_fence_gate", p -> new FenceGateBlock(WoodType.SPRUCE, p), planks(inner).forceSolidOn());
        // DoubleHighBlockItem is passed as the item factory, so the door item places a door two
        // blocks high.
        door = TreesA.add(into, name + "_door", p -> new DoorBlock(BlockSetType.SPRUCE, p),
                planks(inner).strength(3f).noOcclusion().pushReaction(PushReaction.DESTROY),
                DoubleHighBlockItem::new);
        trapdoor = TreesA.add(into, name + "_trapdoor", p -> new TrapDoorBlock(BlockSetType.SPRUCE, p),
                planks(inner).strength(3f).noOcclusion().isValidSpawn((s, l, p, e) -> false));
        // The button stays pressed for 30 ticks; it uses bare properties rather than planks(), so
        // it gets no map colour, wood sound or lava ignition from there.
        button = TreesA.add(into, name + "_button", p -> new ButtonBlock(BlockSetType.SPRUCE, 30, p),
                BlockBehaviour.Properties.of().noCollision().strength(0.5f).pushReaction(PushReaction.DESTROY));
        plate = TreesA.add(into, name + "_pressure_plate", p -> new PressurePlateBlock(BlockSetType.SPRUCE, p),
                planks(inner).forceSolidOn().noCollision().strength(0.5f).pushReaction(PushReaction.DESTROY));
        // Flora
        leaves = TreesA.add(into, name + "_leaves", leavesMaker, BlockBehaviour.Properties.of()
                .mapColor(leafColor).strength(0.2f).randomTicks().sound(TempestSoundTypes.steps(SoundType.GRASS)).noOcclusion()
                .isValidSpawn((s, l, p, e) -> false).isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p, box) -> false)
                .ignitedByLava().pushReaction(PushReaction.DESTROY).isRedstoneConductor((s, l, p) -> false));
        // Random ticks are what drive the sapling's advanceTree growth.
        sapling = TreesA.add(into, name + "_sapling", saplingMaker, TreesA.plant().randomTicks());
    }

    /**
     * Shared base for planks and their shapes: bass note, hardness 2, blast resistance 3, wood
     * step sounds and lava ignition.
     */
    private static BlockBehaviour.Properties planks(MapColor c) {
        return BlockBehaviour.Properties.of().mapColor(c).instrument(NoteBlockInstrument.BASS).strength(2f, 3f)
                .sound(TempestSoundTypes.steps(SoundType.WOOD)).ignitedByLava();
    }

    void register() {
        // Each pair maps a bark-covered block to the stripped block of the same shape.
        BlockTransformerHelper.registerStripping(log, strippedLog);
        BlockTransformerHelper.registerStripping(wood, strippedWood);

        FlammableBlockRegistry fire = FlammableBlockRegistry.getDefaultInstance();
        // Fabric's add takes burn odds, then spread odds: logs catch slowly, planks and shapes
        // spread faster, and leaves burn most readily. The door, trapdoor, button, plate and
        // sapling get no entry here.
        for (Block b : new Block[]{log, wood, strippedLog, strippedWood}) fire.add(b, 5, 5);
        for (Block b : new Block[]{planks, stairs, slab, fence, gate}) fire.add(b, 5, 20);
        fire.add(leaves, 30, 60);
    }
}
