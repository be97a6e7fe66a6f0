// Stand-in for the Paper server API: a player head's meta, which also names the head's player.
package org.bukkit.inventory.meta;

import org.bukkit.entity.Player;

public class SkullMeta extends ItemMeta {
    private Player owningPlayer;

    public boolean setOwningPlayer(Player owningPlayer) {
        this.owningPlayer = owningPlayer;
        return true;
    }
}
