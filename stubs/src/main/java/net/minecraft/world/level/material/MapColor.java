/** Stand-in for Minecraft's MapColor: only what this mod uses; not the real library. */
package net.minecraft.world.level.material;

/** A map swatch: an id and an RGB colour (the stand-in's own palette). */
public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0x000000);
    public static final MapColor COLOR_BLACK = new MapColor(1, 0x191919);
    public static final MapColor COLOR_BLUE = new MapColor(2, 0x334CB2);
    public static final MapColor COLOR_BROWN = new MapColor(3, 0x664C33);
    public static final MapColor COLOR_CYAN = new MapColor(4, 0x4C7F99);
    public static final MapColor COLOR_GRAY = new MapColor(5, 0x4C4C4C);
    public static final MapColor COLOR_GREEN = new MapColor(6, 0x667F33);
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor(7, 0x6699D8);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(8, 0x999999);
    public static final MapColor COLOR_LIGHT_GREEN = new MapColor(9, 0x7FCC19);
    public static final MapColor COLOR_MAGENTA = new MapColor(10, 0xB24CD8);
    public static final MapColor COLOR_ORANGE = new MapColor(11, 0xD87F33);
    public static final MapColor COLOR_PINK = new MapColor(12, 0xF27FA5);
    public static final MapColor COLOR_PURPLE = new MapColor(13, 0x7F3FB2);
    public static final MapColor COLOR_RED = new MapColor(14, 0x993333);
    public static final MapColor COLOR_YELLOW = new MapColor(15, 0xE5E533);
    public static final MapColor CRIMSON_NYLIUM = new MapColor(16, 0xBD3031);
    public static final MapColor DEEPSLATE = new MapColor(17, 0x646464);
    public static final MapColor DIAMOND = new MapColor(18, 0x5CDBD5);
    public static final MapColor DIRT = new MapColor(19, 0x976D4D);
    public static final MapColor EMERALD = new MapColor(20, 0x00D93A);
    public static final MapColor FIRE = new MapColor(21, 0xFF0000);
    public static final MapColor GOLD = new MapColor(22, 0xFAEE4D);
    public static final MapColor GRASS = new MapColor(23, 0x7FB238);
    public static final MapColor METAL = new MapColor(24, 0xA7A7A7);
    public static final MapColor PLANT = new MapColor(25, 0x007C00);
    public static final MapColor PODZOL = new MapColor(26, 0x815631);
    public static final MapColor QUARTZ = new MapColor(27, 0xFFFCF5);
    public static final MapColor SAND = new MapColor(28, 0xF7E9A3);
    public static final MapColor SNOW = new MapColor(29, 0xFFFFFF);
    public static final MapColor STONE = new MapColor(30, 0x707070);
    public static final MapColor TERRACOTTA_BLACK = new MapColor(31, 0x121212);
    public static final MapColor TERRACOTTA_BROWN = new MapColor(32, 0x4C3926);
    public static final MapColor TERRACOTTA_CYAN = new MapColor(33, 0x395F72);
    public static final MapColor TERRACOTTA_GRAY = new MapColor(34, 0x393939);
    public static final MapColor TERRACOTTA_GREEN = new MapColor(35, 0x4C5F26);
    public static final MapColor TERRACOTTA_LIGHT_GRAY = new MapColor(36, 0x727272);
    public static final MapColor TERRACOTTA_LIGHT_GREEN = new MapColor(37, 0x5F9912);
    public static final MapColor TERRACOTTA_ORANGE = new MapColor(38, 0xA25F26);
    public static final MapColor TERRACOTTA_PINK = new MapColor(39, 0xB55F7B);
    public static final MapColor TERRACOTTA_PURPLE = new MapColor(40, 0x5F2F85);
    public static final MapColor TERRACOTTA_RED = new MapColor(41, 0x722626);
    public static final MapColor TERRACOTTA_WHITE = new MapColor(42, 0x9C8478);
    public static final MapColor TERRACOTTA_YELLOW = new MapColor(43, 0xABAB26);
    public static final MapColor WARPED_NYLIUM = new MapColor(44, 0x167E86);
    public static final MapColor WATER = new MapColor(45, 0x4040FF);
    public static final MapColor WOOD = new MapColor(46, 0x8F7748);
    public static final MapColor WOOL = new MapColor(47, 0xC7C7C7);
    public static final MapColor ICE = new MapColor(48, 0xA0A0FF);
    public static final MapColor NETHER = new MapColor(49, 0x700200);

    /**
     * These ids run in this stub's own order and differ from Minecraft's, where GRASS is 1, SAND 2
     * and WOOL 3, so an id saved from one does not name the same swatch in the other.
     */
    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
