/** Stand-in for Fabric API's Screens: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.client.screen.v1;

public class Screens {
}
