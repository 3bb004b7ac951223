/** Stand-in for Minecraft's ToastManager: only what this mod uses; not the real library. */
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Util;

/** Queues toasts and shows up to five at a time for as long as each wants. */
public class ToastManager {
    private static final int SLOTS = 5;
    private final Minecraft minecraft;
    private final List<ToastInstance<?>> visibleToasts = new ArrayList<>();
    private final Deque<Toast> queued = new ArrayDeque<>();

    public ToastManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addToast(Toast toast) {
        queued.add(toast);
    }

    /** Ages the shown toasts, drops finished ones and brings queued ones in. */
    public void update() {
        long now = Util.getMillis();
        visibleToasts.removeIf(t -> t.update(this, now));
        while (visibleToasts.size() < SLOTS && !queued.isEmpty()) {
            visibleToasts.add(new ToastInstance<>(queued.poll(), now));
        }
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        for (ToastInstance<?> t : visibleToasts) t.toast.extractRenderState(graphics, minecraft.font, Util.getMillis() - t.shownAt);
    }

    public List<Toast> visible() {
        List<Toast> out = new ArrayList<>();
        for (ToastInstance<?> t : visibleToasts) out.add(t.toast);
        return out;
    }

    public void clear() {
        visibleToasts.clear();
        queued.clear();
    }

    /** A shown toast and when it came in. */
    class ToastInstance<T extends Toast> {
        private final T toast;
        private long shownAt;

        ToastInstance(T toast, long now) {
            this.toast = toast;
            this.shownAt = now;
        }

        /** Updates the toast; true once it is done. */
        boolean update(ToastManager manager, long now) {
            toast.update(manager, now - shownAt);
            return toast.getWantedVisibility() == Toast.Visibility.HIDE;
        }

        /** Starts the toast's time over. */
        void resetToast() {
            shownAt = Util.getMillis();
        }
    }
}
