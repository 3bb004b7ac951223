/** Stand-in for Fabric API's FluidRenderingRegistry: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.render.fluid.v1;

public class FluidRenderingRegistry {
}
