/** Stand-in helper (no game class): what the toast stand-ins share; not the game. */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

/** A toast with a title and a line of text, shown for the default time. */
abstract class TextToast implements Toast {
    protected final Component title;
    protected final Component message;
    protected Visibility visibility = Visibility.SHOW;

    TextToast(Component title, Component message) {
        this.title = title;
        this.message = message;
    }

    public Component title() { return title; }
    public Component message() { return message; }

    @Override
    public Visibility getWantedVisibility() { return visibility; }

    @Override
    public void update(ToastManager manager, long fullyVisibleFor) {
        visibility = fullyVisibleFor >= DEFAULT_DISPLAY_TIME ? Visibility.HIDE : Visibility.SHOW;
    }
}
