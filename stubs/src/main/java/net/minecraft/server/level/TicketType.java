/** Stand-in for Minecraft's TicketType: only what this mod uses; not the real library. Why a chunk is kept loaded, and for how long. */
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
    public static final int FLAG_LOADING = 2;
    public static final int FLAG_SIMULATION = 4;

    public static final TicketType PORTAL = new TicketType(300L, FLAG_LOADING | FLAG_SIMULATION);
}
