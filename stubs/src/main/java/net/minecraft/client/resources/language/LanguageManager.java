/** Stand-in for Minecraft's LanguageManager: only what this mod uses; not the real library. */
package net.minecraft.client.resources.language;

/** The selected language. */
public class LanguageManager {
    private String selected = "en_us";

    public String getSelected() { return selected; }
    public void setSelected(String code) { this.selected = code; }
}
