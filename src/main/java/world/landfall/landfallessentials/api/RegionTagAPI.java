/*
 * Validates and normalizes region-tag queries, then forwards each one to RegionManager. Tags and
 * region names are trimmed before they are passed on, and a null or blank value throws
 * IllegalArgumentException instead of giving an empty answer. Every collection that is returned is
 * wrapped in an unmodifiable view, so callers can read the results but cannot add to or remove
 * from them.
 */
package world.landfall.landfallessentials.api;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.player.Player;

import world.landfall.landfallessentials.regions.RegionManager;

public final class RegionTagAPI {
    
    public static final String API_VERSION = "1.0.0";

    /**
     * Throwing here makes creating an instance fail even through reflection, so the class is only
     * usable through its static methods.
     */
    private RegionTagAPI() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    public static String getAPIVersion() {
        return API_VERSION;
    }

    public static boolean isPlayerInTaggedRegion(Player player, String tag) {
        if (player == null) {
            throw new IllegalArgumentException("Player cannot be null");
        }
        // A tag made only of whitespace counts as empty. Because the tag is trimmed before lookup,
        // " spawn " and "spawn" run the same query.
        if (tag == null || tag.trim().isEmpty()) {
            throw new IllegalArgumentException("Tag cannot be null or empty");
        }
        return RegionManager.isPlayerInTaggedRegion(player, tag.trim());
    }

    public static Set<String> getPlayerRegionTags(Player player) {
        if (player == null) {
            throw new IllegalArgumentException("Player cannot be null");
        }
        // Callers get a read-only wrapper, so add or remove calls on the result throw
        // UnsupportedOperationException.
        return Collections.unmodifiableSet(RegionManager.getPlayerRegionTags(player));
    }

    public static List<String> getRegionsWithTag(String tag) {
        if (tag == null || tag.trim().isEmpty()) {
            throw new IllegalArgumentException("Tag cannot be null or empty");
        }
        return Collections.unmodifiableList(RegionManager.getRegionsWithTag(tag.trim()));
    }

    /**
     * Takes no input, so nothing is validated before the call is forwarded.
     */
    public static Set<String> getAllTags() {
        return Collections.unmodifiableSet(RegionManager.getAllTags());
    }

    public static Set<String> getRegionTags(String regionName) {
        if (regionName == null || regionName.trim().isEmpty()) {
            throw new IllegalArgumentException("Region name cannot be null or empty");
        }
        return Collections.unmodifiableSet(RegionManager.getRegionTags(regionName.trim()));
    }

    /**
     * Both arguments are checked and trimmed in the same way as the single-argument queries; the
     * region name is checked first.
     */
    public static boolean regionHasTag(String regionName, String tag) {
        if (regionName == null || regionName.trim().isEmpty()) {
            throw new IllegalArgumentException("Region name cannot be null or empty");
        }
        if (tag == null || tag.trim().isEmpty()) {
            throw new IllegalArgumentException("Tag cannot be null or empty");
        }
        return RegionManager.regionHasTag(regionName.trim(), tag.trim());
    }
}
