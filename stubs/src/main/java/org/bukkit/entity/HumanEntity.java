// Stand-in for the Paper server API: the supertype of Player that inventory events name.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public class HumanEntity extends CommandSender {
    public HumanEntity(String name) { super(name); }
}
