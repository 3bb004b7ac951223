/** Stand-in for Jade's EntityAccessor: only what this mod uses; not the real library. */
package snownee.jade.api;

public class EntityAccessor {
}
