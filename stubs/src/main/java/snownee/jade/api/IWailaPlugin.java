/** Stand-in for Jade's IWailaPlugin: only what this mod uses; not the real library. */
package snownee.jade.api;

/** A Jade plugin; Jade calls {@link #registerClient} once on the client. */
public interface IWailaPlugin {
    default void registerClient(IWailaClientRegistration registration) {
    }
}
