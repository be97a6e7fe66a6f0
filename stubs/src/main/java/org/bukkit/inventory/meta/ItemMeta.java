// Stand-in for the Paper server API: an item's display name.
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;

/**
 * Paper's ItemMeta is an interface; this class keeps only a display name.
 */
public class ItemMeta implements Cloneable {
    private Component displayName;

    public Component displayName() { return displayName; }

    public void displayName(Component displayName) { this.displayName = displayName; }

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
