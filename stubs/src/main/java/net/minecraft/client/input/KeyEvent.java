/** Stand-in for Minecraft's KeyEvent: only what this mod uses; not the real library. */
package net.minecraft.client.input;

/** A key press: key code (scancode numbering: A=4, Enter=40, Escape=41, Space=44, arrows 79-82), scan code and modifiers. */
public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() { return key == 41; }
    public boolean isConfirmation() { return key == 40 || key == 88; }
    public boolean isLeft() { return key == 80; }
    public boolean isRight() { return key == 79; }
    public boolean isUp() { return key == 82; }
    public boolean isDown() { return key == 81; }
    public boolean hasShiftDown() { return (modifiers & 1) != 0; }
    public boolean hasControlDown() { return (modifiers & 2) != 0; }
}
