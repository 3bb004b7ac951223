/** Stand-in for Mojang's LogUtils: only what this mod uses; not the real library. */
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils {
    private LogUtils() {
    }

    /** The logger named after the calling class. */
    public static Logger getLogger() {
        String caller = StackWalker.getInstance().walk(s -> s.skip(1).findFirst().map(StackWalker.StackFrame::getClassName).orElse("minecraft"));
        return LoggerFactory.getLogger(caller);
    }
}
