/** Stand-in for Minecraft's OptionInstance: only what this mod uses; not the real library. */
package net.minecraft.client;

/** One option's value. */
public class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() { return key; }
    public T get() { return value; }
    public void set(T value) { this.value = value; }
}
