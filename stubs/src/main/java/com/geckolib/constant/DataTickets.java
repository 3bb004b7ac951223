/** Stand-in for GeckoLib's DataTickets: only what this mod uses; not the real library. */
package com.geckolib.constant;

public class DataTickets {
    public static class ANIMATABLE_INSTANCE_ID {
    }
}
