package world.landfall.landfallessentials.regions.market;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.database.AsyncDatabaseWriter;
import world.landfall.landfallessentials.database.MarketDAO;
import world.landfall.landfallessentials.regions.RegionManager;
import world.landfall.landfallessentials.regions.RegionRental;

/**
 * Manages market-wide dynamic pricing for regions.
 * Tracks which regions belong to which markets and calculates
 * occupancy-based pricing.
 */
public class MarketManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(MarketManager.class);

    // All market configurations
    private static final Map<String, MarketConfig> markets = new ConcurrentHashMap<>();

    // Region to market mappings (region name -> market name)
    private static final Map<String, String> regionToMarket = new ConcurrentHashMap<>();

    // Cached market statistics for efficient pricing calculations
    private static final Map<String, MarketStats> marketStats = new ConcurrentHashMap<>();

    /**
     * Internal class to track market statistics.
     */
    private static class MarketStats {
        /**
         * These counters are kept up by the add/remove and rent/unrent hooks and must match
         * regionToMarket and RegionRental. rebuildAllStats recounts them from scratch.
         */
        int totalRegions = 0;
        int rentedRegions = 0;

        double getOccupancyRate() {
            // An empty market reports 0 instead of dividing by zero.
            return totalRegions == 0 ? 0 : (double) rentedRegions / totalRegions;
        }
    }

    /**
     * Initialize the market system by loading data from database.
     */
    public static void initialize() {
        // A SQLException is logged here and not rethrown.
        try {
            // Load all markets
            Map<String, MarketConfig> loaded = MarketDAO.loadAllMarkets();
            markets.clear();
            markets.putAll(loaded);

            // Load region-market mappings
            Map<String, String> mappings = MarketDAO.loadRegionMarketMappings();
            // Mappings must be in place before the stats rebuild, which counts regions from
            // regionToMarket and rental state.
            regionToMarket.clear();
            regionToMarket.putAll(mappings);

            // Calculate initial statistics
            rebuildAllStats();

            LOGGER.info("Market system initialized: {} markets, {} region mappings",
                    markets.size(), regionToMarket.size());
        } catch (SQLException e) {
            LOGGER.error("Failed to initialize market system", e);
        }
    }

    /**
     * Create a new market.
     *
     * @param name Market identifier
     * @param floorPrice Minimum price
     * @param ceilingPrice Maximum price
     * @param priceExponent Price growth curve
     * @param description Market description
     * @return true if market was created, false if it already exists or could not be saved
     */
    public static boolean createMarket(String name, int floorPrice, int ceilingPrice,
                                      double priceExponent, String description) {
        // Names are map keys, so this match is exact and case-sensitive.
        if (markets.containsKey(name)) {
            return false;
        }

        MarketConfig market = new MarketConfig(name, floorPrice, ceilingPrice, priceExponent, description);
        // The market is registered in memory before the save so that a save failure can roll both
        // maps back. A new market starts with zero counts.
        markets.put(name, market);
        marketStats.put(name, new MarketStats());

        // Save to database
        try {
            MarketDAO.saveMarket(market);
        } catch (SQLException e) {
            LOGGER.error("Failed to save new market: {}", name, e);
            markets.remove(name);
            marketStats.remove(name);
            return false;
        }

        LOGGER.info("Created market: {}", market);
        return true;
    }

    /**
     * Delete a market.
     * All regions in this market will be removed from the market.
     *
     * @param name Market identifier
     * @return true if market was deleted, false if not found
     */
    public static boolean deleteMarket(String name) {
        // Memory state is removed first and stays removed even if the database delete fails. The
        // method still returns true in that case.
        MarketConfig removed = markets.remove(name);
        if (removed == null) {
            return false;
        }

        // Remove all region mappings for this market, in memory and (queued) in the database
        getRegionsInMarket(name).forEach(MarketManager::removeRegionFromMarket);
        marketStats.remove(name);

        // Delete from database
        try {
            MarketDAO.deleteMarket(name);
        } catch (SQLException e) {
            LOGGER.error("Failed to delete market from database: {}", name, e);
        }

        LOGGER.info("Deleted market: {}", name);
        return true;
    }

    /**
     * Get a market configuration by name.
     *
     * @param name Market identifier
     * @return MarketConfig or null if not found
     */
    public static MarketConfig getMarket(String name) {
        return markets.get(name);
    }

    /**
     * Get the market that contains a specific region.
     *
     * @param regionName Region name
     * @return MarketConfig or null if not in any market
     */
    public static MarketConfig getMarketForRegion(String regionName) {
        String marketName = regionToMarket.get(regionName);
        // Also returns null when a mapping names a market that is no longer in markets.
        return marketName != null ? markets.get(marketName) : null;
    }

    /**
     * Get all markets.
     *
     * @return Unmodifiable view of all markets
     */
    public static Collection<MarketConfig> getAllMarkets() {
        // This is a live read-only view, so it reflects later creates and deletes.
        return Collections.unmodifiableCollection(markets.values());
    }

    /**
     * Get all market names.
     *
     * @return Set of market names
     */
    public static Set<String> getMarketNames() {
        // Returns a copy, so callers can modify it without touching the registry.
        return new HashSet<>(markets.keySet());
    }

    /**
     * Get all regions in a market.
     *
     * @param marketName Market identifier
     * @return Set of region names
     */
    public static Set<String> getRegionsInMarket(String marketName) {
        // Linear scan over every region mapping, since no market-to-regions index is kept.
        Set<String> regions = new HashSet<>();
        for (Map.Entry<String, String> entry : regionToMarket.entrySet()) {
            if (entry.getValue().equals(marketName)) {
                regions.add(entry.getKey());
            }
        }
        return regions;
    }

    /**
     * Get the current price in a market based on its occupancy.
     *
     * @param marketName Market identifier
     * @return Current price, or -1 if market not found
     */
    public static int getCurrentPrice(String marketName) {
        MarketConfig market = markets.get(marketName);
        if (market == null) {
            // -1 marks an unknown market.
            return -1;
        }

        MarketStats stats = marketStats.get(marketName);
        // Stats are absent between the clear and the put in rebuildAllStats. In that window the
        // floor price is returned.
        if (stats == null) {
            return market.getFloorPrice();
        }

        return market.calculateCurrentPrice(stats.totalRegions, stats.rentedRegions);
    }

    /**
     * Get the occupancy rate for a market.
     *
     * @param marketName Market identifier
     * @return Occupancy rate (0.0 to 1.0)
     */
    public static double getOccupancyRate(String marketName) {
        MarketStats stats = marketStats.get(marketName);
        return stats != null ? stats.getOccupancyRate() : 0.0;
    }

    /**
     * Get statistics for a market.
     *
     * @param marketName Market identifier
     * @return Array of [totalRegions, rentedRegions] or null if not found
     */
    public static int[] getMarketStats(String marketName) {
        MarketStats stats = marketStats.get(marketName);
        if (stats == null) {
            return null;
        }
        return new int[]{stats.totalRegions, stats.rentedRegions};
    }

    /**
     * Called when a region is rented.
     * Updates the occupancy for the region's market if it belongs to one.
     *
     * @param regionName Region that was rented
     */
    public static void onRegionRented(String regionName) {
        // Call this once per rental. The count has no upper cap here and can exceed totalRegions;
        // calculateCurrentPrice clamps the resulting price.
        String marketName = regionToMarket.get(regionName);
        if (marketName != null) {
            MarketStats stats = marketStats.get(marketName);
            if (stats != null) {
                stats.rentedRegions++;
                LOGGER.debug("Market '{}' occupancy: {}/{} ({}%)",
                        marketName, stats.rentedRegions, stats.totalRegions,
                        String.format("%.1f", stats.getOccupancyRate() * 100));
            }
        }
    }

    /**
     * Called when a region is unrented.
     * Updates the occupancy for the region's market if it belongs to one.
     *
     * @param regionName Region that was unrented
     */
    public static void onRegionUnrented(String regionName) {
        String marketName = regionToMarket.get(regionName);
        if (marketName != null) {
            MarketStats stats = marketStats.get(marketName);
            if (stats != null) {
                // Clamped at zero so that an unmatched unrent cannot drive the count negative.
                stats.rentedRegions = Math.max(0, stats.rentedRegions - 1);
                LOGGER.debug("Market '{}' occupancy: {}/{} ({}%)",
                        marketName, stats.rentedRegions, stats.totalRegions,
                        String.format("%.1f", stats.getOccupancyRate() * 100));
            }
        }
    }

    /**
     * Add a region to a market.
     *
     * @param marketName Market to add to
     * @param regionName Region to add
     * @return true if added, false if market not found or already in a market
     */
    public static boolean addRegionToMarket(String marketName, String regionName) {
        if (!markets.containsKey(marketName)) {
            return false;
        }

        // A region belongs to at most one market. Moving it needs removeRegionFromMarket first.
        if (regionToMarket.containsKey(regionName)) {
            return false; // Region already in a market
        }

        regionToMarket.put(regionName, marketName);

        // Update stats
        MarketStats stats = marketStats.computeIfAbsent(marketName, k -> new MarketStats());
        stats.totalRegions++;

        // If region is already rented, update rented count
        if (RegionRental.isRented(regionName)) {
            // Counts a rental that existed before the region joined, so the counts match what
            // rebuildAllStats would compute.
            stats.rentedRegions++;
        }

        // Persist to database
        AsyncDatabaseWriter.queueMarketRegionAdd(regionName, marketName);

        // The database write is only queued, so this returns true before the row is stored.
        LOGGER.debug("Added region '{}' to market '{}'", regionName, marketName);
        return true;
    }

    /**
     * Remove a region from its market.
     *
     * @param regionName Region to remove
     * @return true if removed, false if not in any market
     */
    public static boolean removeRegionFromMarket(String regionName) {
        String marketName = regionToMarket.remove(regionName);
        if (marketName == null) {
            return false;
        }

        // Update stats
        MarketStats stats = marketStats.get(marketName);
        if (stats != null) {
            stats.totalRegions = Math.max(0, stats.totalRegions - 1);

            // If region was rented, update rented count
            if (RegionRental.isRented(regionName)) {
                // The count drops only if the region is still rented. A region unrented earlier
                // was already counted down by onRegionUnrented.
                stats.rentedRegions = Math.max(0, stats.rentedRegions - 1);
            }
        }

        // Remove from database
        AsyncDatabaseWriter.queueMarketRegionRemove(regionName);

        LOGGER.debug("Removed region '{}' from market '{}'", regionName, marketName);
        return true;
    }

    /**
     * Rebuild all market statistics.
     */
    public static void rebuildAllStats() {
        // Cleared before the recount. Until each market is put back, getCurrentPrice returns the
        // floor and getMarketStats returns null. Mappings that name markets not in markets are not
        // counted.
        marketStats.clear();

        // Initialize stats for each market
        for (String marketName : markets.keySet()) {
            MarketStats stats = new MarketStats();

            // Count regions in this market
            Set<String> regions = getRegionsInMarket(marketName);
            stats.totalRegions = regions.size();

            // Count rented regions in this market
            for (String regionName : regions) {
                if (RegionRental.isRented(regionName)) {
                    stats.rentedRegions++;
                }
            }

            marketStats.put(marketName, stats);
        }

        LOGGER.debug("Rebuilt market statistics for {} markets", marketStats.size());
    }

    /**
     * Update market pricing configuration.
     *
     * @param marketName Market identifier
     * @param floorPrice New floor price (or -1 to not change)
     * @param ceilingPrice New ceiling price (or -1 to not change)
     * @param priceExponent New exponent (or -1 to not change)
     * @return true if updated, false if market not found or could not be saved
     */
    public static boolean updateMarketConfig(String marketName, int floorPrice, int ceilingPrice, double priceExponent) {
        MarketConfig saved = markets.get(marketName);
        if (saved == null) {
            return false;
        }
        // The changes are made on a copy that takes the market's place once saved, so a refused
        // value or a failed save leaves the market as it was.
        MarketConfig market = new MarketConfig(saved.getName(), saved.getFloorPrice(), saved.getCeilingPrice(),
                saved.getPriceExponent(), saved.getDescription());

        // Any negative argument leaves that field unchanged. Floor is applied before ceiling, and
        // a value a setter refuses makes this answer false.
        try {
            if (floorPrice >= 0) {
                market.setFloorPrice(floorPrice);
            }
            if (ceilingPrice >= 0) {
                market.setCeilingPrice(ceilingPrice);
            }
            if (priceExponent >= 0) {
                market.setPriceExponent(priceExponent);
            }
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Refused market config for {}: {}", marketName, e.getMessage());
            return false;
        }

        // Save to database
        try {
            MarketDAO.saveMarket(market);
        } catch (SQLException e) {
            LOGGER.error("Failed to update market in database: {}", marketName, e);
            return false;
        }
        markets.put(marketName, market);

        LOGGER.info("Updated market config: {}", market);
        return true;
    }

    /**
     * Check if a name is a market.
     *
     * @param name Name to check
     * @return true if it's a market name
     */
    public static boolean isMarketName(String name) {
        return markets.containsKey(name);
    }

    /**
     * Get the next available region name for a market, in the form "{marketname} #{number}".
     *
     * @param marketName Market name
     * @return Next available region name, or null if market not found
     */
    public static String getNextRegionName(String marketName) {
        if (!markets.containsKey(marketName)) {
            return null;
        }

        int highestNumber = 0;
        // Matching is case-insensitive. Example for market "Shops" with regions "shops #3", "SHOPS
        // #7" and "Shops #x": the highest number is 7, so the result is "Shops #8". With no
        // matches the result ends in "#1".
        String prefix = marketName.toLowerCase() + " #";

        // Scan all regions to find the highest number
        for (String regionName : RegionManager.getRegionNames()) {
            String lowerName = regionName.toLowerCase();
            if (lowerName.startsWith(prefix)) {
                try {
                    // Suffixes that are not integers, such as "x" or "3a", are skipped by the
                    // catch.
                    String numberPart = regionName.substring(prefix.length());
                    int number = Integer.parseInt(numberPart);
                    highestNumber = Math.max(highestNumber, number);
                } catch (NumberFormatException e) {
                    // Not a valid number, ignore
                }
            }
        }

        return marketName + " #" + (highestNumber + 1);
    }
}
