/** Stand-in for Minecraft's Screenshot: only what this mod uses; not the real library. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Consumer;

public class Screenshot {
    /** Reads the target's pixels into an image (the drawing-free target is blank) and hands it on. */
    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        callback.accept(new NativeImage(Math.max(1, target.width), Math.max(1, target.height), false));
    }
}
