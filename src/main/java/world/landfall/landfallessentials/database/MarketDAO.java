/*
 * Persists market pricing settings and the assignment of regions to markets in two tables: markets
 * holds one row per market name with floor, ceiling, exponent and description, and market_regions
 * holds market and region name pairs. Every method opens its own connection from DatabaseManager
 * inside try-with-resources, runs one statement and closes everything before returning. The calls
 * therefore share no state and can be made in any order. Loads build fresh HashMap or HashSet
 * results, writes report only through debug or info logs, and any SQL error propagates to the
 * caller as SQLException.
 */
package world.landfall.landfallessentials.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.regions.market.MarketConfig;

/**
 * Data Access Object for market pricing database operations.
 */
public class MarketDAO {

    private static final Logger LOGGER = LoggerFactory.getLogger(MarketDAO.class);

    /**
     * Load all markets from database
     * @return Map of market name to MarketConfig
     */
    public static Map<String, MarketConfig> loadAllMarkets() throws SQLException {
        // Keyed by the name column, so if two rows shared a name put would keep the later one; an
        // empty table yields an empty map.
        Map<String, MarketConfig> markets = new HashMap<>();

        String sql = """
            SELECT name, floor_price, ceiling_price, price_exponent, description
            FROM markets
            """;

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                String name = rs.getString("name");
                // JDBC getInt and getDouble return 0 for SQL NULL, so a missing price or exponent
                // becomes 0 rather than an error, while a NULL description stays null.
                int floorPrice = rs.getInt("floor_price");
                int ceilingPrice = rs.getInt("ceiling_price");
                double priceExponent = rs.getDouble("price_exponent");
                String description = rs.getString("description");

                markets.put(name, new MarketConfig(name, floorPrice, ceilingPrice, priceExponent, description));
            }
        }

        LOGGER.debug("Loaded {} markets from database", markets.size());
        return markets;
    }

    /**
     * Save a market to database (INSERT or UPDATE)
     * @param market The market to save
     */
    public static void saveMarket(MarketConfig market) throws SQLException {
        // Upsert keyed on name: a new name inserts a row, while an existing name keeps its row and
        // has floor, ceiling, exponent and description overwritten with the incoming excluded
        // values. The ON CONFLICT(name) target needs name to be unique in the markets table.
        String sql = """
            INSERT INTO markets (name, floor_price, ceiling_price, price_exponent, description)
            VALUES (?, ?, ?, ?, ?)
            ON CONFLICT(name) DO UPDATE SET
                floor_price = excluded.floor_price,
                ceiling_price = excluded.ceiling_price,
                price_exponent = excluded.price_exponent,
                description = excluded.description
            """;

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, market.getName());
            stmt.setInt(2, market.getFloorPrice());
            stmt.setInt(3, market.getCeilingPrice());
            stmt.setDouble(4, market.getPriceExponent());
            stmt.setString(5, market.getDescription());

            stmt.executeUpdate();
            LOGGER.debug("Saved market: {}", market.getName());
        }
    }

    /**
     * Delete a market from database
     * @param marketName The market name
     */
    public static void deleteMarket(String marketName) throws SQLException {
        // This statement touches only the markets table; region links for the market are removed
        // through clearMarketRegions.
        String sql = "DELETE FROM markets WHERE name = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, marketName);
            int deleted = stmt.executeUpdate();

            // Zero rows deleted, as for an unknown name, is silent and throws nothing.
            if (deleted > 0) {
                LOGGER.info("Deleted market: {}", marketName);
            }
        }
    }

    /**
     * Load region-to-market mappings from database
     * @return Map of region name to market name
     */
    public static Map<String, String> loadRegionMarketMappings() throws SQLException {
        // A region listed under several markets keeps only the market from whichever row is read
        // last, and without ORDER BY that row is not fixed.
        Map<String, String> mappings = new HashMap<>();

        String sql = """
            SELECT region_name, market_name
            FROM market_regions
            """;

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                String regionName = rs.getString("region_name");
                String marketName = rs.getString("market_name");
                mappings.put(regionName, marketName);
            }
        }

        LOGGER.debug("Loaded {} region-market mappings from database", mappings.size());
        return mappings;
    }

    /**
     * Load all regions that belong to a specific market
     * @param marketName The market name
     * @return Set of region names in that market
     */
    public static Set<String> getRegionsInMarket(String marketName) throws SQLException {
        Set<String> regions = new HashSet<>();

        String sql = """
            SELECT region_name
            FROM market_regions
            WHERE market_name = ?
            """;

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, marketName);

            // The ResultSet gets its own nested try because the name parameter must be bound
            // before executeQuery; an unknown market yields an empty set.
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    regions.add(rs.getString("region_name"));
                }
            }
        }

        return regions;
    }

    /**
     * Add a region to a market
     *
     * @param marketName The market name
     * @param regionName The region name
     */
    public static void addRegionToMarket(String marketName, String regionName) throws SQLException {
        // OR IGNORE turns a constraint conflict, such as a repeated pair where the table enforces
        // uniqueness, into a skipped row instead of an SQLException. The debug log below runs
        // either way, so it does not prove a row was added.
        String sql = """
            INSERT OR IGNORE INTO market_regions (market_name, region_name)
            VALUES (?, ?)
            """;

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, marketName);
            stmt.setString(2, regionName);

            stmt.executeUpdate();
            LOGGER.debug("Added region '{}' to market '{}'", regionName, marketName);
        }
    }

    /**
     * Remove a region from a market
     * @param marketName The market name
     * @param regionName The region name
     */
    public static void removeRegionFromMarket(String marketName, String regionName) throws SQLException {
        String sql = """
            DELETE FROM market_regions
            WHERE market_name = ? AND region_name = ?
            """;

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, marketName);
            stmt.setString(2, regionName);

            int deleted = stmt.executeUpdate();
            if (deleted > 0) {
                LOGGER.debug("Removed region '{}' from market '{}'", regionName, marketName);
            }
        }
    }

    /**
     * Remove a region from its current market (doesn't specify which market)
     * @param regionName The region name
     */
    public static void removeRegionFromMarket(String regionName) throws SQLException {
        // Matches on region name only, so every row for that region is removed whatever market it
        // sits under; the two-argument overload removes just one pair.
        String sql = "DELETE FROM market_regions WHERE region_name = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, regionName);
            int deleted = stmt.executeUpdate();

            if (deleted > 0) {
                LOGGER.debug("Removed region '{}' from its market", regionName);
            }
        }
    }

    /**
     * Remove all regions from a market
     * @param marketName The market name
     */
    public static void clearMarketRegions(String marketName) throws SQLException {
        String sql = "DELETE FROM market_regions WHERE market_name = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, marketName);
            // The count is logged even when zero, and the markets row itself is left in place.
            int deleted = stmt.executeUpdate();
            LOGGER.debug("Cleared {} regions from market '{}'", deleted, marketName);
        }
    }
}
