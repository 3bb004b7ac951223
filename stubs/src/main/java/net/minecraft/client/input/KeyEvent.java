/** Stand-in for Minecraft's KeyEvent: only what this mod uses; not the real library. */
package net.minecraft.client.input;

/** A key press: key code (GLFW numbering: A=65, Space=32, Escape=256, Enter=257, arrows 262-265), scan code and modifiers. */
public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() { return key == 256; }
    public boolean isConfirmation() { return key == 257 || key == 335; }
    public boolean isLeft() { return key == 263; }
    public boolean isRight() { return key == 262; }
    public boolean isUp() { return key == 265; }
    public boolean isDown() { return key == 264; }
    public boolean hasShiftDown() { return (modifiers & 1) != 0; }
    public boolean hasControlDown() { return (modifiers & 2) != 0; }
}
