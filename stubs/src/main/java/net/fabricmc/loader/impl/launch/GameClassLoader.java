/** Stand-in host's class loading, Fabric Loader's part: the game runs in it with the mods' mixins applied; not the real library. */
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.List;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Defines the game's, the mods' and the libraries' classes itself, each class's bytes passed through Mixin's
 * transformer; the JDK, Mixin, ASM, MixinExtras and this package come from the parent. It is the system class loader
 * of the tests ({@code -Djava.system.class.loader}), and the start relaunches itself in one ({@link #relaunch}).
 */
public final class GameClassLoader extends ClassLoader {
    private static final List<String> FROM_PARENT = List.of("org.spongepowered.", "org.objectweb.asm.",
            "com.llamalad7.mixinextras.", "net.fabricmc.loader.impl.launch.");

    private IMixinTransformer transformer;

    public GameClassLoader(ClassLoader parent) {
        super("game", parent);
    }

    /** Runs {@code main} of that class in a new game class loader unless it was loaded by one; true if it did. */
    public static boolean relaunch(Class<?> main, String[] args) {
        if (main.getClassLoader() instanceof GameClassLoader) return false;
        GameClassLoader game = new GameClassLoader(main.getClassLoader());
        Thread.currentThread().setContextClassLoader(game);
        try {
            game.loadClass(main.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                URL url = FROM_PARENT.stream().anyMatch(name::startsWith) ? null
                        : getParent().getResource(name.replace('.', '/') + ".class");
                // The JDK's own classes (in the runtime image) stay the parent's.
                if (url == null || url.getProtocol().equals("jrt")) return super.loadClass(name, resolve);
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                bytes = transformer().transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** Mixin, started on the first class this loader defines. */
    private synchronized IMixinTransformer transformer() {
        if (transformer == null) transformer = MixinHost.start(this);
        return transformer;
    }
}
