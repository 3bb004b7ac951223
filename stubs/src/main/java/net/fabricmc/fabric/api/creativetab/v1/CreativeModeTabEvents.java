/** Stand-in for Fabric API's CreativeModeTabEvents: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.creativetab.v1;

public class CreativeModeTabEvents {
    public static class ModifyOutput {
    }
}
