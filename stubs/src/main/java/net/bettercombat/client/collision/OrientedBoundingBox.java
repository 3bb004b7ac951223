/** Stand-in for Better Combat's OrientedBoundingBox: only what this mod uses; not the real library. */
package net.bettercombat.client.collision;

public class OrientedBoundingBox {
}
