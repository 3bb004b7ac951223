/** Stand-in for Jade's WailaPlugin: only what this mod uses; not the real library. */
package snownee.jade.api;

public @interface WailaPlugin {
}
