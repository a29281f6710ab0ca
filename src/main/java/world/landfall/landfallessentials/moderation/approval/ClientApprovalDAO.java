package world.landfall.landfallessentials.moderation.approval;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.database.DatabaseManager;

/**
 * Data Access Object for client approval database operations.
 */
public class ClientApprovalDAO {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientApprovalDAO.class);

    // ========== Approval operations ==========

    /**
     * Load all mod approvals from database.
     *
     * @return Map of mod ID to approval entry
     * @throws SQLException if database error occurs
     */
    public static Map<String, ModApprovalEntry> loadAllModApprovals() throws SQLException {
        Map<String, ModApprovalEntry> approvals = new HashMap<>();

        String sql = "SELECT mod_id, display_name, status, first_seen, last_seen, notes\n" +
                     "FROM mod_approvals\n";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                String modId = rs.getString("mod_id");
                String displayName = rs.getString("display_name");
                ModApprovalStatus status = ModApprovalStatus.fromSerialized(rs.getString("status"));
                // getLong returns 0 when the stored timestamp is SQL NULL.
                long firstSeen = rs.getLong("first_seen");
                long lastSeen = rs.getLong("last_seen");
                String notes = rs.getString("notes");

                ModApprovalEntry entry = new ModApprovalEntry(
                    modId, displayName, status, firstSeen, lastSeen, notes
                );
                // mod_id is the upsert conflict target, so each ID appears once and put does not
                // replace an earlier row.
                approvals.put(modId, entry);
            }
        }

        LOGGER.debug("Loaded {} mod approvals from database", approvals.size());
        return approvals;
    }

    /**
     * Save or update a mod approval entry.
     *
     * @param entry The mod approval entry to save
     * @throws SQLException if database error occurs
     */
    public static void saveModApproval(ModApprovalEntry entry) throws SQLException {
        // The upsert keyed on mod_id replaces every column, first_seen included, so callers must
        // pass the original first-seen time to keep it.
        String sql = "INSERT INTO mod_approvals (mod_id, display_name, status, first_seen, last_seen, notes)\n" +
                     "VALUES (?, ?, ?, ?, ?, ?)\n" +
                     "ON CONFLICT(mod_id) DO UPDATE SET\n" +
                     "    display_name = excluded.display_name,\n" +
                     "    status = excluded.status,\n" +
                     "    first_seen = excluded.first_seen,\n" +
                     "    last_seen = excluded.last_seen,\n" +
                     "    notes = excluded.notes\n";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, entry.getModId());
            stmt.setString(2, entry.getDisplayName());
            stmt.setString(3, entry.getStatus().getSerialized());
            stmt.setLong(4, entry.getFirstSeen());
            stmt.setLong(5, entry.getLastSeen());
            stmt.setString(6, entry.getNotes());

            stmt.executeUpdate();
            LOGGER.debug("Saved mod approval: {} ({})", entry.getModId(), entry.getStatus());
        }
    }

    /**
     * Delete a mod approval entry.
     *
     * @param modId The mod ID to delete
     * @throws SQLException if database error occurs
     */
    public static void deleteModApproval(String modId) throws SQLException {
        String sql = "DELETE FROM mod_approvals WHERE mod_id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, modId);
            int deleted = stmt.executeUpdate();
            // Deleting an ID that does not exist is a silent no-op. Only an actual removal is
            // logged.
            if (deleted > 0) {
                LOGGER.info("Deleted mod approval: {}", modId);
            }
        }
    }

    /**
     * Load all resourcepack approvals from database.
     *
     * @return Map of pack ID to approval entry
     * @throws SQLException if database error occurs
     */
    public static Map<String, ModApprovalEntry> loadAllResourcepackApprovals() throws SQLException {
        Map<String, ModApprovalEntry> approvals = new HashMap<>();

        String sql = "SELECT mod_id, display_name, status, first_seen, last_seen, notes\n" +
                     "FROM resourcepack_approvals\n";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                // Resourcepack rows reuse the mod_id column and ModApprovalEntry, so the pack ID
                // is read from mod_id.
                String packId = rs.getString("mod_id");
                String displayName = rs.getString("display_name");
                ModApprovalStatus status = ModApprovalStatus.fromSerialized(rs.getString("status"));
                long firstSeen = rs.getLong("first_seen");
                long lastSeen = rs.getLong("last_seen");
                String notes = rs.getString("notes");

                ModApprovalEntry entry = new ModApprovalEntry(
                    packId, displayName, status, firstSeen, lastSeen, notes
                );
                approvals.put(packId, entry);
            }
        }

        LOGGER.debug("Loaded {} resourcepack approvals from database", approvals.size());
        return approvals;
    }

    /**
     * Save or update a resourcepack approval entry.
     *
     * @param entry The approval entry
     * @throws SQLException if database error occurs
     */
    public static void saveResourcepackApproval(ModApprovalEntry entry) throws SQLException {
        // Same upsert as for mods. The pack ID is stored in the mod_id column, and first_seen is
        // overwritten here too.
        String sql = "INSERT INTO resourcepack_approvals (mod_id, display_name, status, first_seen, last_seen, notes)\n" +
                     "VALUES (?, ?, ?, ?, ?, ?)\n" +
                     "ON CONFLICT(mod_id) DO UPDATE SET\n" +
                     "    display_name = excluded.display_name,\n" +
                     "    status = excluded.status,\n" +
                     "    first_seen = excluded.first_seen,\n" +
                     "    last_seen = excluded.last_seen,\n" +
                     "    notes = excluded.notes\n";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, entry.getModId());
            stmt.setString(2, entry.getDisplayName());
            stmt.setString(3, entry.getStatus().getSerialized());
            stmt.setLong(4, entry.getFirstSeen());
            stmt.setLong(5, entry.getLastSeen());
            stmt.setString(6, entry.getNotes());

            stmt.executeUpdate();
            LOGGER.debug("Saved resourcepack approval: {} ({})", entry.getModId(), entry.getStatus());
        }
    }

    /**
     * Delete a resourcepack approval entry.
     *
     * @param packId The pack ID to delete
     * @throws SQLException if database error occurs
     */
    public static void deleteResourcepackApproval(String packId) throws SQLException {
        String sql = "DELETE FROM resourcepack_approvals WHERE mod_id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, packId);
            int deleted = stmt.executeUpdate();
            // As with mods, a missing pack ID deletes nothing and logs nothing.
            if (deleted > 0) {
                LOGGER.info("Deleted resourcepack approval: {}", packId);
            }
        }
    }

    // ========== Player sighting operations ==========

    /** A single sighting of a mod or resourcepack by a player. */
    public record PlayerSighting(
        String playerUuid,
        String playerName,
        String itemId,
        String itemType,
        String displayName,
        long firstSeen,
        long lastSeen
    ) {
        /**
         * Any other itemType, including null, counts as not a mod.
         */
        public boolean isMod() { return "mod".equals(itemType); }
    }

    /**
     * Save or update sightings for a batch of mods/resourcepacks reported by a player.
     *
     * @param playerUuid UUID of the player
     * @param playerName last known name
     * @param itemType "mod" or "resourcepack"
     * @param items map of itemId to displayName
     * @param now timestamp to use
     */
    public static void saveSightings(String playerUuid, String playerName,
                                     String itemType, Map<String, String> items, long now) throws SQLException {
        // An empty map returns before any connection is opened. A null map throws.
        if (items.isEmpty()) return;

        // On conflict first_seen is left out of the update, so it keeps the time of the first
        // report while names and last_seen move forward. Both are set to now only for a new row.
        String sql = "INSERT INTO player_client_sightings (player_uuid, player_name, item_id, item_type, display_name, first_seen, last_seen)\n" +
                     "VALUES (?, ?, ?, ?, ?, ?, ?)\n" +
                     "ON CONFLICT(player_uuid, item_id, item_type) DO UPDATE SET\n" +
                     "    player_name = excluded.player_name,\n" +
                     "    display_name = excluded.display_name,\n" +
                     "    last_seen = excluded.last_seen\n";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (var item : items.entrySet()) {
                stmt.setString(1, playerUuid);
                stmt.setString(2, playerName);
                stmt.setString(3, item.getKey());
                stmt.setString(4, itemType);
                // A null display name falls back to the item ID, so rows written here always have
                // a display_name.
                stmt.setString(5, item.getValue() != null ? item.getValue() : item.getKey());
                stmt.setLong(6, now);
                stmt.setLong(7, now);
                stmt.addBatch();
            }
            // All entries are sent as one batch on a single connection and statement.
            stmt.executeBatch();
            LOGGER.debug("Saved {} {} sightings for player {}", items.size(), itemType, playerName);
        }
    }

    /** Find all sightings for players matching the given name (case-insensitive). */
    public static List<PlayerSighting> loadSightingsByPlayerName(String playerName) throws SQLException {
        // The name match ignores case and can return sightings from several UUIDs that have used
        // that name, newest first.
        String sql = "SELECT player_uuid, player_name, item_id, item_type, display_name, first_seen, last_seen\n" +
                     "FROM player_client_sightings\n" +
                     "WHERE player_name = ? COLLATE NOCASE\n" +
                     "ORDER BY last_seen DESC\n";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, playerName);
            return readSightings(stmt);
        }
    }

    /** Find all sightings of a mod/resourcepack (case-insensitive search on item_id or display_name). */
    public static List<PlayerSighting> searchSightingsByItem(String query) throws SQLException {
        // Escape LIKE wildcards so user's % and _ are treated as literals
        String escaped = query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        String like = "%" + escaped + "%";
        // At most the 200 most recently seen rows are returned, so older sightings of a widely
        // used item drop out.
        String sql = "SELECT player_uuid, player_name, item_id, item_type, display_name, first_seen, last_seen\n" +
                     "FROM player_client_sightings\n" +
                     "WHERE item_id LIKE ? ESCAPE '\\' OR display_name LIKE ? ESCAPE '\\'\n" +
                     "ORDER BY last_seen DESC\n" +
                     "LIMIT 200\n";
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The same pattern is bound to both placeholders, so a hit in either item_id or
            // display_name returns the row.
            stmt.setString(1, like);
            stmt.setString(2, like);
            return readSightings(stmt);
        }
    }

    /**
     * Runs the caller's statement and closes only the result set. The caller owns and closes the
     * statement and connection.
     */
    private static List<PlayerSighting> readSightings(PreparedStatement stmt) throws SQLException {
        List<PlayerSighting> sightings = new ArrayList<>();
        try (ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                sightings.add(new PlayerSighting(
                    rs.getString("player_uuid"),
                    rs.getString("player_name"),
                    rs.getString("item_id"),
                    rs.getString("item_type"),
                    rs.getString("display_name"),
                    rs.getLong("first_seen"),
                    rs.getLong("last_seen")
                ));
            }
        }
        return sightings;
    }

    // ========== Ban pattern operations ==========

    /**
     * Load all ban patterns from database and compile them.
     *
     * @return List of compiled ban patterns
     * @throws SQLException if database error occurs
     */
    public static List<BanPattern> loadAllBanPatterns() throws SQLException {
        List<BanPattern> patterns = new ArrayList<>();

        // Patterns come back in ascending id order, which is insertion order for generated keys.
        String sql = "SELECT id, pattern, description, created\n" +
                     "FROM ban_patterns\n" +
                     "ORDER BY id\n";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                int id = rs.getInt("id");
                String pattern = rs.getString("pattern");
                String description = rs.getString("description");
                long created = rs.getLong("created");

                // A row whose pattern fails to compile, or is null, is logged and skipped, so one
                // bad row does not stop the rest from loading.
                try {
                    patterns.add(new BanPattern(id, pattern, description, created));
                } catch (Exception e) {
                    LOGGER.warn("Failed to load ban pattern {}: {}", id, e.getMessage());
                }
            }
        }

        LOGGER.debug("Loaded {} ban patterns from database", patterns.size());
        return patterns;
    }

    /**
     * Save a new ban pattern.
     *
     * @param pattern The regex pattern string
     * @param description Human-readable description
     * @return The ID of the newly created pattern
     * @throws SQLException if database error occurs
     */
    public static int saveBanPattern(String pattern, String description) throws SQLException {
        String sql = "INSERT INTO ban_patterns (pattern, description, created)\n" +
                     "VALUES (?, ?, ?)\n";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {

            stmt.setString(1, pattern);
            stmt.setString(2, description);
            // created is the server clock in epoch milliseconds at insert time.
            stmt.setLong(3, System.currentTimeMillis());
            stmt.executeUpdate();

            try (ResultSet rs = stmt.getGeneratedKeys()) {
                if (rs.next()) {
                    int id = rs.getInt(1);
                    LOGGER.info("Saved ban pattern {}: {}", id, description);
                    return id;
                }
            }
        }

        // Reached only when no generated key came back. The insert has already executed by this
        // point.
        throw new SQLException("Failed to get generated key for ban pattern");
    }

    /**
     * Delete a ban pattern by ID.
     *
     * @param patternId The pattern ID to delete
     * @throws SQLException if database error occurs
     */
    public static void deleteBanPattern(int patternId) throws SQLException {
        String sql = "DELETE FROM ban_patterns WHERE id = ?";

        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setInt(1, patternId);
            int deleted = stmt.executeUpdate();
            // A missing pattern ID deletes nothing and logs nothing.
            if (deleted > 0) {
                LOGGER.info("Deleted ban pattern: {}", patternId);
            }
        }
    }
}
