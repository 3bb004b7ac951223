/** Small working replacement for DataFixerUpper's Function3: only what this mod uses, written from its callers; not the real library. */
package com.mojang.datafixers.util;

/** A function of 3 arguments. */
@FunctionalInterface
public interface Function3<T1, T2, T3, R> {
    R apply(T1 t1, T2 t2, T3 t3);
}
