/** Stand-in for Mojang authlib's BanDetails: only what this mod uses; not the real library. */
package com.mojang.authlib.minecraft;

public class BanDetails {
}
