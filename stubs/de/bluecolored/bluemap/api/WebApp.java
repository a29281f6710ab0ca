// Stand-in for BlueMap's WebApp: only the members this mod reaches by reflection.
package de.bluecolored.bluemap.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** A public class, not an interface: the mod looks its methods up on the instance's class. */
public final class WebApp {
    private final Set<UUID> hiddenPlayers = ConcurrentHashMap.newKeySet();

    public boolean getPlayerVisibility(UUID player) {
        return !hiddenPlayers.contains(player);
    }

    public void setPlayerVisibility(UUID player, boolean visible) {
        if (visible) {
            hiddenPlayers.remove(player);
        } else {
            hiddenPlayers.add(player);
        }
        System.out.println("[bluemap] " + player + " is now " + (visible ? "shown" : "hidden") + " on the map");
    }
}
