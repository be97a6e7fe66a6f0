// Stand-in for the Paper server API: numbered slots holding item stacks, with a title.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.StringJoiner;

import net.kyori.adventure.text.Component;

public class Inventory {
    public static final int MAX_STACK = 64;

    private final ItemStack[] items;
    private final Component title;

    public Inventory(int size, Component title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }

    public Component getTitle() { return title; }

    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack item) { items[slot] = item; }

    /**
     * Fills matching stacks first, then empty slots, up to 64 a stack. Returns, by argument index,
     * what did not fit.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack rest = stacks[i].clone();
            for (int pass = 0; pass < 2 && rest.getAmount() > 0; pass++) {
                for (int slot = 0; slot < items.length && rest.getAmount() > 0; slot++) {
                    ItemStack here = items[slot];
                    boolean fits = pass == 0 ? here != null && here.isSimilar(rest) : here == null;
                    if (!fits) continue;
                    if (here == null) {
                        here = rest.clone();
                        here.setAmount(0);
                        items[slot] = here;
                    }
                    int moved = Math.min(rest.getAmount(), MAX_STACK - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    rest.setAmount(rest.getAmount() - moved);
                }
            }
            if (rest.getAmount() > 0) left.put(i, rest);
        }
        return left;
    }

    /**
     * The filled slots as "slot MATERIAL xAMOUNT name", for the console's view.
     */
    public String describe() {
        StringJoiner filled = new StringJoiner(", ");
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) filled.add(slot + " " + items[slot]);
        }
        return filled.toString();
    }
}
