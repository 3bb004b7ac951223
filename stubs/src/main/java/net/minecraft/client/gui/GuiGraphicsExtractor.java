/** Stand-in for Minecraft's GuiGraphicsExtractor: only what this mod uses; not the real library. */
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Collects one frame of GUI drawing. Nothing is drawn; the pose stack, the scissor stack and
 * the tooltip for the next frame are kept, since callers read them back.
 */
public class GuiGraphicsExtractor {
    public final GuiRenderState guiRenderState;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissor = new ArrayDeque<>();
    private final int guiWidth;
    private final int guiHeight;
    private List<FormattedCharSequence> tooltip;

    public GuiGraphicsExtractor(GuiRenderState state, int guiWidth, int guiHeight) {
        this.guiRenderState = state;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }
    public Matrix3x2fStack pose() { return pose; }

    /**
     * Each rectangle is stored as given, whereas Minecraft intersects a new scissor with the one
     * already on top of the stack.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) { scissor.push(new int[] {x0, y0, x1, y1}); }
    /**
     * Popping an empty stack does nothing here, where Minecraft throws on scissor underflow.
     */
    public void disableScissor() { scissor.poll(); }
    public boolean containsPointInScissor(int x, int y) {
        int[] s = scissor.peek();
        return s == null || (x >= s[0] && x < s[2] && y >= s[1] && y < s[3]);
    }

    /**
     * These drawing calls have empty bodies in this stub, so nothing is recorded; in Minecraft
     * each one submits an element to the GUI render state.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {}
    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) {}
    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {}
    public void horizontalLine(int x0, int x1, int y, int color) {}
    public void verticalLine(int x, int y0, int y1, int color) {}
    public void outline(int x, int y, int width, int height, int color) {}

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {}
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {}
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {}
    public void text(Font font, String text, int x, int y, int color) {}
    public void text(Font font, Component text, int x, int y, int color) {}
    public void centeredText(Font font, String text, int x, int y, int color) {}
    public void centeredText(Font font, Component text, int x, int y, int color) {}
    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {}

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {}
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight, int color) {}
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {}
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {}
    public void blit(GpuTextureView texture, GpuSampler sampler, int x0, int y0, int x1, int y1,
                     float u0, float u1, float v0, float v1) {}

    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
                       Quaternionf overrideCameraAngle, int x0, int y0, int x1, int y1) {}

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        this.tooltip = List.copyOf(lines);
    }

    public void setTooltipForNextFrame(Component text, int x, int y) {
        this.tooltip = List.of(text.getVisualOrderText());
    }

    /** The tooltip set during this frame, or null. */
    public List<FormattedCharSequence> tooltip() { return tooltip; }

    public ActiveTextCollector textRendererForWidget(AbstractWidget widget, HoveredTextEffects effects) {
        return new ActiveTextCollector();
    }

    public enum HoveredTextEffects {
        NONE, TOOLTIP_ONLY, TOOLTIP_AND_CURSOR
    }
}
