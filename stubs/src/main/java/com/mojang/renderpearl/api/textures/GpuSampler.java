/** Stand-in for Minecraft's GpuSampler: only what this mod uses; not the real library. */
package com.mojang.renderpearl.api.textures;

/** A sampler description; no GPU object behind it. */
public record GpuSampler(AddressMode addressU, AddressMode addressV, FilterMode minFilter, FilterMode magFilter,
                         boolean useMipmaps) {
}
