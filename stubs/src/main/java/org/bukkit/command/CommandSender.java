// Stand-in for the Paper server API: whoever runs a command; what it is sent is printed as "[NAME] plain text".
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Server;

public class CommandSender {
    private final String name;

    public CommandSender(String name) { this.name = name; }

    public String getName() { return name; }

    public void sendMessage(Component message) {
        Bukkit.getServer().print(name, Server.plain(message));
    }
}
