/** Small working replacement for DataFixerUpper's Function6: only what this mod uses, written from its callers; not the real library. */
package com.mojang.datafixers.util;

/** A function of 6 arguments. */
@FunctionalInterface
public interface Function6<T1, T2, T3, T4, T5, T6, R> {
    R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6);
}
