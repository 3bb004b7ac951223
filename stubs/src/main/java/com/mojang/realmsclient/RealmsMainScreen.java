/** Stand-in for Minecraft's RealmsMainScreen: only what this mod uses; not the real library. */
package com.mojang.realmsclient;

public class RealmsMainScreen {
}
