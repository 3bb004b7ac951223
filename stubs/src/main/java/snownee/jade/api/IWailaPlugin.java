/** Stand-in for Jade's IWailaPlugin: only what this mod uses; not the real library. */
package snownee.jade.api;

public interface IWailaPlugin {
}
