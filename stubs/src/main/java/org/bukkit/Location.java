// Stand-in for the Paper server API: a place, known only as the feet of the player it was taken from.
package org.bukkit;

public class Location {
    final String playerName;

    public Location(String playerName) { this.playerName = playerName; }
}
