/** Stand-in for Jade's IWailaClientRegistration: only what this mod uses; not the real library. */
package snownee.jade.api;

public class IWailaClientRegistration {
}
