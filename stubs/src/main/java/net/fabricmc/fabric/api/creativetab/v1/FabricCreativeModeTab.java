/** Stand-in for Fabric API's FabricCreativeModeTab: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/** A mod's creative tab: its title, icon and the items it lists. */
public class FabricCreativeModeTab extends CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator displayItems;

    FabricCreativeModeTab(Component title, Supplier<ItemStack> icon, DisplayItemsGenerator displayItems) {
        this.title = title;
        this.icon = icon;
        this.displayItems = displayItems;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Component getDisplayName() {
        return title;
    }

    public ItemStack getIconItem() {
        return icon.get();
    }

    /**
     * Host side: the tab's entries, as its generator lists them and then the listeners of
     * {@link CreativeModeTabEvents#modifyOutputEvent} for {@code key} add to them.
     */
    public List<ItemStack> buildContents(ResourceKey<CreativeModeTab> key) {
        FabricCreativeModeTabOutput output = new FabricCreativeModeTabOutput();
        displayItems.accept(new DisplayParameters(false), output);
        CreativeModeTabEvents.modifyOutputEvent(key).invoker().modifyOutput(output);
        return output.getEntries();
    }

    /** Lists a tab's items into its output. */
    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(DisplayParameters parameters, FabricCreativeModeTabOutput output);
    }

    /** What the tab is being listed for. */
    public record DisplayParameters(boolean hasPermissions) {
    }

    /** Builds a tab. */
    public static final class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItems = (parameters, output) -> { };

        Builder() {
        }

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator displayItems) {
            this.displayItems = displayItems;
            return this;
        }

        public CreativeModeTab build() {
            return new FabricCreativeModeTab(title, icon, displayItems);
        }
    }
}
