/** Stand-in for Fabric API's FabricCreativeModeTab: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.creativetab.v1;

public class FabricCreativeModeTab {
}
