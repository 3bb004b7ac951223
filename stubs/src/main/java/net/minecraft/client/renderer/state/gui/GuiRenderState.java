/** Stand-in for Minecraft's GuiRenderState: only what this mod uses; not the real library. */
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

/** The GUI elements of one frame. */
public class GuiRenderState {
    private final List<BlitRenderState> blits = new ArrayList<>();

    public void addBlitToCurrentLayer(BlitRenderState blit) { blits.add(blit); }
    public List<BlitRenderState> blits() { return blits; }
    public void reset() { blits.clear(); }
}
