/*
 * Creates and drops the SQLite schema behind regions with their cuboids and tags, rentals with
 * trusted players, markets with their region mappings, mod and resource pack approvals, ban
 * patterns and player client item sightings. createTables sends each statement through one
 * Statement on the caller's connection, and every CREATE uses IF NOT EXISTS, so a repeat call
 * leaves existing tables and rows as they are. Child tables point at regions, rentals or markets
 * through ON DELETE CASCADE keys. dropAllTables removes every table that createTables makes,
 * children before parents.
 */
package world.landfall.landfallessentials.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database schema definitions and initialization.
 * Creates all necessary tables and indexes.
 */
public class DatabaseSchema {

    /**
     * Creates all database tables if they don't exist.
     * This is idempotent and safe to call multiple times.
     *
     * @param connection The database connection
     * @throws SQLException if table creation fails
     */
    public static void createTables(Connection connection) throws SQLException {
        // In SQLite the foreign key switch belongs to the connection, so the cascades declared
        // below act only where it is on. CREATE TABLE IF NOT EXISTS never alters a table that
        // already exists, so a column added to a definition here will not appear in an existing
        // database file.
        try (Statement stmt = connection.createStatement()) {
            // Enable foreign keys for this connection
            stmt.execute("PRAGMA foreign_keys = ON;");

            // Regions table
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS regions (
                    name TEXT PRIMARY KEY NOT NULL,
                    dimension TEXT NOT NULL,
                    sound_event_id TEXT,
                    sound_category TEXT DEFAULT 'ambient',
                    sound_volume REAL DEFAULT 1.0,
                    sound_pitch REAL DEFAULT 1.0,
                    sound_loop_delay_ticks INTEGER DEFAULT 0,
                    entry_message TEXT,
                    exit_message TEXT,
                    entry_actionbar_message TEXT,
                    exit_actionbar_message TEXT,
                    gamemode_on_entry TEXT,
                    gamemode_on_exit TEXT,
                    access_denied_message TEXT
                );
            """);

            // Serves queries that pick regions by dimension.
            stmt.execute("""
                CREATE INDEX IF NOT EXISTS idx_regions_dimension
                ON regions(dimension);
            """);

            // Region cuboids table (one-to-many with regions)
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS region_cuboids (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    region_name TEXT NOT NULL,
                    min_x INTEGER NOT NULL,
                    min_y INTEGER NOT NULL,
                    min_z INTEGER NOT NULL,
                    max_x INTEGER NOT NULL,
                    max_y INTEGER NOT NULL,
                    max_z INTEGER NOT NULL,
                    FOREIGN KEY (region_name) REFERENCES regions(name) ON DELETE CASCADE
                );
            """);

            // Cuboids get their own integer key, so one region can own any number of them. This
            // index serves lookups by region name and the cascade that runs when a region row is
            // deleted.
            stmt.execute("""
                CREATE INDEX IF NOT EXISTS idx_cuboids_region
                ON region_cuboids(region_name);
            """);

            // Region tags table (one-to-many with regions)
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS region_tags (
                    region_name TEXT NOT NULL,
                    tag TEXT NOT NULL,
                    PRIMARY KEY (region_name, tag),
                    FOREIGN KEY (region_name) REFERENCES regions(name) ON DELETE CASCADE
                );
            """);

            // The composite key makes a tag unique per region, so adding the same tag twice to one
            // region fails on the key. Lookups by region name can use the key's leading column,
            // while this index serves lookups by tag.
            stmt.execute("""
                CREATE INDEX IF NOT EXISTS idx_tags_tag
                ON region_tags(tag);
            """);

            // Region rentals table
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS rentals (
                    region_name TEXT PRIMARY KEY NOT NULL,
                    renter_uuid TEXT NOT NULL,
                    renter_name TEXT NOT NULL,
                    expiration_time INTEGER NOT NULL,
                    karma_price INTEGER NOT NULL,
                    rented_at INTEGER NOT NULL,
                    FOREIGN KEY (region_name) REFERENCES regions(name) ON DELETE CASCADE
                );
            """);

            // Serves queries that filter or order rentals by expiration_time.
            stmt.execute("""
                CREATE INDEX IF NOT EXISTS idx_rentals_expiration
                ON rentals(expiration_time);
            """);

            // Serves finding the rentals held by one renter UUID.
            stmt.execute("""
                CREATE INDEX IF NOT EXISTS idx_rentals_renter
                ON rentals(renter_uuid);
            """);

            // Trusted players table (one-to-many with rentals)
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS rental_trusted (
                    region_name TEXT NOT NULL,
                    player_name TEXT NOT NULL,
                    PRIMARY KEY (region_name, player_name),
                    FOREIGN KEY (region_name) REFERENCES rentals(region_name) ON DELETE CASCADE
                );
            """);

            // Trusted players hang off rentals, not regions: deleting a rental removes its trusted
            // names, and deleting a region reaches them through the rentals cascade, as long as
            // foreign keys are on.
            stmt.execute("""
                CREATE INDEX IF NOT EXISTS idx_trusted_region
                ON rental_trusted(region_name);
            """);

            // Markets table
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS markets (
                    name TEXT PRIMARY KEY NOT NULL,
                    floor_price INTEGER NOT NULL,
                    ceiling_price INTEGER NOT NULL,
                    price_exponent REAL DEFAULT 1.5,
                    description TEXT
                );
            """);

            // Market-region mapping table
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS market_regions (
                    market_name TEXT NOT NULL,
                    region_name TEXT NOT NULL,
                    PRIMARY KEY (market_name, region_name),
                    FOREIGN KEY (market_name) REFERENCES markets(name) ON DELETE CASCADE,
                    FOREIGN KEY (region_name) REFERENCES regions(name) ON DELETE CASCADE
                );
            """);

            // The key is the pair, so at the table level one region could map to several markets.
            // This index serves lookups from a region and the cascade from regions.
            stmt.execute("""
                CREATE INDEX IF NOT EXISTS idx_market_regions_region
                ON market_regions(region_name);
            """);

            // Serves listing the regions of one market and the cascade when a market row is
            // deleted.
            stmt.execute("""
                CREATE INDEX IF NOT EXISTS idx_market_regions_market
                ON market_regions(market_name);
            """);

            // Mod approval table
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS mod_approvals (
                    mod_id TEXT PRIMARY KEY NOT NULL,
                    display_name TEXT NOT NULL,
                    status TEXT NOT NULL,
                    first_seen INTEGER NOT NULL,
                    last_seen INTEGER NOT NULL,
                    notes TEXT
                );
            """);

            // Serves listing mod approvals by status.
            stmt.execute("""
                CREATE INDEX IF NOT EXISTS idx_mod_approvals_status
                ON mod_approvals(status);
            """);

            // Resource pack approval table (uses mod_id field to store pack identifier)
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS resourcepack_approvals (
                    mod_id TEXT PRIMARY KEY NOT NULL,
                    display_name TEXT NOT NULL,
                    status TEXT NOT NULL,
                    first_seen INTEGER NOT NULL,
                    last_seen INTEGER NOT NULL,
                    notes TEXT
                );
            """);

            // Serves listing resource pack approvals by status.
            stmt.execute("""
                CREATE INDEX IF NOT EXISTS idx_resourcepack_approvals_status
                ON resourcepack_approvals(status);
            """);

            // Ban patterns table
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS ban_patterns (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    pattern TEXT NOT NULL,
                    description TEXT NOT NULL,
                    created INTEGER NOT NULL
                );
            """);

            // Player client item sightings table
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS player_client_sightings (
                    player_uuid TEXT NOT NULL,
                    player_name TEXT NOT NULL,
                    item_id TEXT NOT NULL,
                    item_type TEXT NOT NULL,
                    display_name TEXT NOT NULL,
                    first_seen INTEGER NOT NULL,
                    last_seen INTEGER NOT NULL,
                    PRIMARY KEY (player_uuid, item_id, item_type)
                );
            """);

            // The key allows one row per player UUID, item id and item type, so inserting the same
            // triple again fails unless the row is updated or replaced. This index serves finding
            // every player seen with an item.
            stmt.execute("""
                CREATE INDEX IF NOT EXISTS idx_sightings_item
                ON player_client_sightings(item_id);
            """);

            // Lets sightings be found by player name as well as by UUID, which is the key's
            // leading column.
            stmt.execute("""
                CREATE INDEX IF NOT EXISTS idx_sightings_player_name
                ON player_client_sightings(player_name);
            """);
        }
    }

    /**
     * Drops all tables.
     * WARNING: This destroys all data!
     *
     * @param connection The database connection
     * @throws SQLException if table drops fail
     */
    public static void dropAllTables(Connection connection) throws SQLException {
        // Each drop is its own statement with IF EXISTS, so a missing table is skipped. No
        // transaction wraps them, so a failure partway through leaves the earlier tables already
        // gone.
        try (Statement stmt = connection.createStatement()) {
            // Drop dependent tables before the tables they reference
            stmt.execute("DROP TABLE IF EXISTS rental_trusted;");
            // rentals can only go once rental_trusted, which references it, is gone.
            stmt.execute("DROP TABLE IF EXISTS rentals;");
            stmt.execute("DROP TABLE IF EXISTS market_regions;");
            // markets follows market_regions, the only table shown that references it.
            stmt.execute("DROP TABLE IF EXISTS markets;");
            stmt.execute("DROP TABLE IF EXISTS region_tags;");
            stmt.execute("DROP TABLE IF EXISTS region_cuboids;");
            // regions goes last among the linked tables because region_cuboids, region_tags,
            // rentals and market_regions all reference it.
            stmt.execute("DROP TABLE IF EXISTS regions;");
            // The approval, ban pattern and sightings tables declare no foreign keys, so their
            // place in this order does not matter.
            stmt.execute("DROP TABLE IF EXISTS mod_approvals;");
            stmt.execute("DROP TABLE IF EXISTS resourcepack_approvals;");
            stmt.execute("DROP TABLE IF EXISTS ban_patterns;");
            stmt.execute("DROP TABLE IF EXISTS player_client_sightings;");
        }
    }
}
