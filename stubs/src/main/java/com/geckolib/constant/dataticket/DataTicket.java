/** Stand-in for GeckoLib's DataTicket: only what this mod uses; not the real library. */
package com.geckolib.constant.dataticket;

public class DataTicket<T> {
}
