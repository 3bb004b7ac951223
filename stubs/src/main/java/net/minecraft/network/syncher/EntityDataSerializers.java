/** Stand-in for Minecraft's EntityDataSerializers: only what this mod uses; not the real library. */
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>("byte");
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>("int");
    public static final EntityDataSerializer<Long> LONG = new EntityDataSerializer<>("long");
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>("float");
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>("string");
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>("boolean");
    public static final EntityDataSerializer<Component> COMPONENT = new EntityDataSerializer<>("component");
    public static final EntityDataSerializer<Optional<Component>> OPTIONAL_COMPONENT = new EntityDataSerializer<>("optional_component");
    /**
     * Made from a name only, so copy hands back the same stack and nothing is written to bytes;
     * the game's ITEM_STACK serializer copies the stack and has a real codec.
     */
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = new EntityDataSerializer<>("item_stack");
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = new EntityDataSerializer<>("block_pos");
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = new EntityDataSerializer<>("optional_block_pos");
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = new EntityDataSerializer<>("optional_uuid");
    public static final EntityDataSerializer<Pose> POSE = new EntityDataSerializer<>("pose");
}
