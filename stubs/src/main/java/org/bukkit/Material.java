// Stand-in for the Paper server API: the materials that the plug-in and its config name, and a few goods to trade.
package org.bukkit;

public enum Material {
    AIR,
    PLAYER_HEAD,
    CYAN_STAINED_GLASS_PANE,
    PURPLE_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE,
    WHITE_STAINED_GLASS_PANE,
    GREEN_STAINED_GLASS_PANE,
    DIAMOND,
    EMERALD,
    IRON_INGOT,
    COBBLESTONE
}
