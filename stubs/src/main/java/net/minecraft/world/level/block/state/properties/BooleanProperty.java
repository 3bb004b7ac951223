/** Stand-in for Minecraft's BooleanProperty: only what this mod uses; not the real library. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A true/false block-state property. */
public final class BooleanProperty extends Property<Boolean> {
    private static final List<Boolean> VALUES = List.of(true, false);

    private BooleanProperty(String name) {
        super(name, Boolean.class);
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }

    @Override
    public List<Boolean> getPossibleValues() {
        return VALUES;
    }
}
