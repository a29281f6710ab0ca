/*
 * Stores regions in the regions table and their child rows in region_cuboids and region_tags,
 * rebuilding Region objects on load. Saves write the region row with INSERT OR REPLACE and then
 * replace all of its cuboid and tag rows, inside DatabaseManager.executeTransaction on one
 * connection. Loads read a region row, fetch its cuboids and tags on the same connection while
 * that row is still current, and pass all three to reconstructRegion. The private helpers take the
 * caller's connection instead of opening one, so they are called from inside the public methods
 * with a live connection.
 */
package world.landfall.landfallessentials.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.regions.Cuboid;
import world.landfall.landfallessentials.regions.Region;

/**
 * Data Access Object for region database operations.
 * Provides CRUD operations for regions, cuboids, and tags.
 */
public class RegionDAO {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegionDAO.class);

    /**
     * Save a region to the database (INSERT or UPDATE).
     * Automatically manages cuboids and tags in a transaction.
     *
     * @param region The region to save
     * @throws SQLException if database operation fails
     */
    public static void saveRegion(Region region) throws SQLException {
        // Every step below uses conn, the connection handed to the callback, so the region row and
        // its child rows are all written through executeTransaction's connection rather than
        // separate ones.
        DatabaseManager.executeTransaction(conn -> {
            // Insert or replace region data
            String sql = """
                INSERT OR REPLACE INTO regions (
                    name, dimension, sound_event_id, sound_category, sound_volume, sound_pitch,
                    sound_loop_delay_ticks, entry_message, exit_message, entry_actionbar_message,
                    exit_actionbar_message, gamemode_on_entry, gamemode_on_exit, access_denied_message
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;

            // Parameter positions 1 to 14 must follow the column list above; volume and pitch are
            // bound as floats and the loop delay as an int.
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, region.getName());
                stmt.setString(2, region.getDimension());
                stmt.setString(3, region.getSoundEventId());
                stmt.setString(4, region.getSoundCategory());
                stmt.setFloat(5, region.getSoundVolume());
                stmt.setFloat(6, region.getSoundPitch());
                stmt.setInt(7, region.getSoundLoopDelayTicks());
                stmt.setString(8, region.getEntryMessage());
                stmt.setString(9, region.getExitMessage());
                stmt.setString(10, region.getEntryActionbarMessage());
                stmt.setString(11, region.getExitActionbarMessage());
                stmt.setString(12, region.getGamemodeOnEntry());
                stmt.setString(13, region.getGamemodeOnExit());
                stmt.setString(14, region.getAccessDeniedMessage());

                stmt.executeUpdate();
            }

            // Delete existing cuboids and tags, then insert new ones
            deleteCuboids(conn, region.getName());
            // Deleting before inserting keeps the child tables in step: saving a region with two
            // cuboids twice leaves two cuboid rows, not four.
            deleteTags(conn, region.getName());

            // getCuboids must not return null because saveCuboids iterates it without a guard,
            // while a null or empty tag set simply writes no tag rows.
            saveCuboids(conn, region.getName(), region.getCuboids());
            saveTags(conn, region.getName(), region.getTags());
        });
    }

    /**
     * Batch save multiple regions in a single transaction.
     */
    public static void saveRegions(Collection<Region> regions) throws SQLException {
        // Null or empty input returns at once, without opening a transaction or logging.
        if (regions == null || regions.isEmpty()) return;

        DatabaseManager.executeTransaction(conn -> {
            // Regions are handled in iteration order with the same row-then-children steps as
            // saveRegion; an SQLException on any region stops the loop.
            for (Region region : regions) {
                String sql = """
                    INSERT OR REPLACE INTO regions (
                        name, dimension, sound_event_id, sound_category, sound_volume, sound_pitch,
                        sound_loop_delay_ticks, entry_message, exit_message, entry_actionbar_message,
                        exit_actionbar_message, gamemode_on_entry, gamemode_on_exit, access_denied_message
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;

                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, region.getName());
                    stmt.setString(2, region.getDimension());
                    stmt.setString(3, region.getSoundEventId());
                    stmt.setString(4, region.getSoundCategory());
                    stmt.setFloat(5, region.getSoundVolume());
                    stmt.setFloat(6, region.getSoundPitch());
                    stmt.setInt(7, region.getSoundLoopDelayTicks());
                    stmt.setString(8, region.getEntryMessage());
                    stmt.setString(9, region.getExitMessage());
                    stmt.setString(10, region.getEntryActionbarMessage());
                    stmt.setString(11, region.getExitActionbarMessage());
                    stmt.setString(12, region.getGamemodeOnEntry());
                    stmt.setString(13, region.getGamemodeOnExit());
                    stmt.setString(14, region.getAccessDeniedMessage());

                    stmt.executeUpdate();
                }

                deleteCuboids(conn, region.getName());
                deleteTags(conn, region.getName());

                saveCuboids(conn, region.getName(), region.getCuboids());
                saveTags(conn, region.getName(), region.getTags());
            }
        });

        // Reports regions.size(), the number of objects passed in, not a count of rows changed.
        LOGGER.info("Batch saved {} regions to database", regions.size());
    }

    /**
     * Load all regions from the database.
     * Reconstructs complete Region objects with cuboids and tags.
     *
     * @return Map of region name to Region object
     * @throws SQLException if database operation fails
     */
    public static Map<String, Region> loadAllRegions() throws SQLException {
        Map<String, Region> regions = new HashMap<>();

        // One connection serves the outer SELECT and the per-region cuboid and tag queries, which
        // run while the outer ResultSet is still open on the current row.
        try (Connection conn = DatabaseManager.getConnection()) {
            String sql = "SELECT * FROM regions";

            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {

                while (rs.next()) {
                    // reconstructRegion reads columns from rs, so it has to run before the next
                    // rs.next call moves the cursor.
                    String regionName = rs.getString("name");

                    // Load cuboids
                    List<Cuboid> cuboids = loadCuboids(conn, regionName);
                    // A region row with no cuboid rows is left out of the result, so the map can
                    // hold fewer regions than the table; the row itself stays in the database.
                    if (cuboids.isEmpty()) {
                        LOGGER.warn("Region '{}' has no cuboids, skipping", regionName);
                        continue;
                    }

                    // Load tags
                    Set<String> tags = loadTags(conn, regionName);

                    // Reconstruct region
                    regions.put(regionName, reconstructRegion(rs, cuboids, tags));
                }
            }
        }

        LOGGER.info("Loaded {} regions from database", regions.size());
        return regions;
    }

    /**
     * Load a single region by name.
     *
     * @param name The region name
     * @return The Region object, or null if not found
     * @throws SQLException if database operation fails
     */
    public static Region loadRegion(String name) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            String sql = "SELECT * FROM regions WHERE name = ?";

            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, name);

                try (ResultSet rs = stmt.executeQuery()) {
                    // Only the first matching row is used. Null is returned both when no row
                    // matches and when the row has no cuboids, so callers cannot tell the two
                    // apart from the return value.
                    if (rs.next()) {
                        // Load cuboids
                        List<Cuboid> cuboids = loadCuboids(conn, name);
                        if (cuboids.isEmpty()) {
                            LOGGER.warn("Region '{}' has no cuboids", name);
                            return null;
                        }

                        // Load tags
                        Set<String> tags = loadTags(conn, name);

                        return reconstructRegion(rs, cuboids, tags);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Delete a region from the database.
     *
     * @param regionName The region name to delete
     * @throws SQLException if database operation fails
     */
    public static void deleteRegion(String regionName) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            // This statement names only the regions table; cuboid and tag rows for the name are
            // not deleted by it.
            String sql = "DELETE FROM regions WHERE name = ?";

            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, regionName);
                int deleted = stmt.executeUpdate();
                if (deleted > 0) {
                    LOGGER.info("Deleted region '{}' from database", regionName);
                }
            }
        }
    }

    /**
     * Check if a region exists in the database.
     *
     * @param regionName The region name to check
     * @return true if region exists
     * @throws SQLException if database operation fails
     */
    public static boolean regionExists(String regionName) throws SQLException {
        try (Connection conn = DatabaseManager.getConnection()) {
            String sql = "SELECT COUNT(*) FROM regions WHERE name = ?";

            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, regionName);

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        // COUNT(*) yields one row per query, so a value above 0 means at least one
                        // regions row carries that name.
                        return rs.getInt(1) > 0;
                    }
                }
            }
        }

        return false;
    }

    // Helper methods

    private static void saveCuboids(Connection conn, String regionName, List<Cuboid> cuboids) throws SQLException {
        // Each cuboid adds one batched insert with its six bounds, and the batch runs once after
        // the loop. The rows are written on the caller's connection, and cuboids must be non-null.
        String sql = """
            INSERT INTO region_cuboids (region_name, min_x, min_y, min_z, max_x, max_y, max_z)
            VALUES (?, ?, ?, ?, ?, ?, ?)
        """;

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (Cuboid cuboid : cuboids) {
                stmt.setString(1, regionName);
                stmt.setInt(2, cuboid.getMinX());
                stmt.setInt(3, cuboid.getMinY());
                stmt.setInt(4, cuboid.getMinZ());
                stmt.setInt(5, cuboid.getMaxX());
                stmt.setInt(6, cuboid.getMaxY());
                stmt.setInt(7, cuboid.getMaxZ());
                stmt.addBatch();
            }
            stmt.executeBatch();
        }
    }

    private static List<Cuboid> loadCuboids(Connection conn, String regionName) throws SQLException {
        List<Cuboid> cuboids = new ArrayList<>();

        // ORDER BY id returns cuboids sorted by the table's id column; if id rises with each
        // insert, the list matches the order saveCuboids wrote them.
        String sql = "SELECT * FROM region_cuboids WHERE region_name = ? ORDER BY id";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, regionName);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Argument order must match the Cuboid constructor: the three minimum
                    // coordinates, then the three maximum ones. A NULL coordinate reads as 0.
                    Cuboid cuboid = new Cuboid(
                        rs.getInt("min_x"),
                        rs.getInt("min_y"),
                        rs.getInt("min_z"),
                        rs.getInt("max_x"),
                        rs.getInt("max_y"),
                        rs.getInt("max_z")
                    );
                    cuboids.add(cuboid);
                }
            }
        }

        return cuboids;
    }

    /**
     * No count is checked, so a region with no cuboid rows deletes nothing and still succeeds.
     */
    private static void deleteCuboids(Connection conn, String regionName) throws SQLException {
        String sql = "DELETE FROM region_cuboids WHERE region_name = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, regionName);
            stmt.executeUpdate();
        }
    }

    private static void saveTags(Connection conn, String regionName, Set<String> tags) throws SQLException {
        // Returning early skips preparing a statement when there is nothing to batch.
        if (tags == null || tags.isEmpty()) {
            return;
        }

        String sql = "INSERT INTO region_tags (region_name, tag) VALUES (?, ?)";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (String tag : tags) {
                stmt.setString(1, regionName);
                stmt.setString(2, tag);
                stmt.addBatch();
            }
            stmt.executeBatch();
        }
    }

    private static Set<String> loadTags(Connection conn, String regionName) throws SQLException {
        // A HashSet drops repeated tag values and does not keep row order.
        Set<String> tags = new HashSet<>();

        String sql = "SELECT tag FROM region_tags WHERE region_name = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, regionName);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    tags.add(rs.getString("tag"));
                }
            }
        }

        return tags;
    }

    private static void deleteTags(Connection conn, String regionName) throws SQLException {
        String sql = "DELETE FROM region_tags WHERE region_name = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, regionName);
            stmt.executeUpdate();
        }
    }

    private static Region reconstructRegion(ResultSet rs, List<Cuboid> cuboids, Set<String> tags) throws SQLException {
        // rs must already sit on a regions row; this method reads that row but never advances it.
        // NULL volume and pitch read as 0.0, a NULL loop delay as 0, and NULL text columns as
        // null.
        String name = rs.getString("name");
        String dimension = rs.getString("dimension");

        // Create region with cuboids
        Region region = new Region(name, dimension, cuboids);

        // Set sound properties
        region.setSound(
            rs.getString("sound_event_id"),
            rs.getString("sound_category"),
            rs.getFloat("sound_volume"),
            rs.getFloat("sound_pitch"),
            rs.getInt("sound_loop_delay_ticks")
        );

        // Set messages
        region.setEntryMessage(rs.getString("entry_message"));
        region.setExitMessage(rs.getString("exit_message"));
        region.setEntryActionbarMessage(rs.getString("entry_actionbar_message"));
        region.setExitActionbarMessage(rs.getString("exit_actionbar_message"));

        // Set gamemode settings
        region.setGamemodeOnEntry(rs.getString("gamemode_on_entry"));
        region.setGamemodeOnExit(rs.getString("gamemode_on_exit"));
        region.setAccessDeniedMessage(rs.getString("access_denied_message"));

        // Add tags
        for (String tag : tags) {
            // Tags are added one by one after construction, in the HashSet's iteration order from
            // loadTags.
            region.addTag(tag);
        }

        return region;
    }
}
