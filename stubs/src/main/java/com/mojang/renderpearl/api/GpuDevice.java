/** Stand-in for Minecraft's GpuDevice: only what this mod uses; not the real library. */
package com.mojang.renderpearl.api;

import com.mojang.renderpearl.api.commands.CommandEncoder;

/** The graphics device: no GPU behind it. */
public class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();

    public CommandEncoder createCommandEncoder() { return encoder; }
}
