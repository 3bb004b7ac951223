/** Stand-in for GeckoLib's DataTickets: only what this mod uses; not the real library. */
package com.geckolib.constant;

import com.geckolib.constant.dataticket.DataTicket;

/** The built-in data keys. */
public final class DataTickets {
    private DataTickets() {
    }

    public static final DataTicket<Long> ANIMATABLE_INSTANCE_ID = DataTicket.create("animatable_instance_id", Long.class);
    public static final DataTicket<Float> PARTIAL_TICK = DataTicket.create("partial_tick", Float.class);
}
