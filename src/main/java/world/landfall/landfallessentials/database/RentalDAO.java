/*
 * Reads and writes rentals in two tables, rentals and rental_trusted, linked by region name.
 * Loading reads both tables on one connection and attaches trusted names to rentals by region.
 * Every write goes through DatabaseManager.executeTransaction, so a rental row and its trusted
 * rows change together or not at all. Saving rewrites the trusted rows as a whole instead of
 * comparing them with the old ones.
 */
package world.landfall.landfallessentials.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.regions.RegionRental;

/**
 * Data Access Object for region rentals and their trusted players.
 */
public class RentalDAO {

    private static final Logger LOGGER = LoggerFactory.getLogger(RentalDAO.class);

    /**
     * Load all rentals with their trusted players.
     *
     * @return Map of region name to rental
     */
    public static Map<String, RegionRental.RentalInfo> loadAllRentals() throws SQLException {
        Map<String, RegionRental.RentalInfo> rentals = new HashMap<>();

        try (Connection conn = DatabaseManager.getConnection()) {
            // A renter_uuid that is not a valid UUID makes UUID.fromString throw, which aborts the
            // whole load.
            String sql = "SELECT region_name, renter_uuid, renter_name, expiration_time, karma_price, rented_at FROM rentals";
            try (PreparedStatement stmt = conn.prepareStatement(sql);
                 ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    RegionRental.RentalInfo rental = new RegionRental.RentalInfo(
                        rs.getString("region_name"),
                        UUID.fromString(rs.getString("renter_uuid")),
                        rs.getString("renter_name"),
                        rs.getLong("expiration_time"),
                        rs.getInt("karma_price")
                    );
                    rental.setRentedAt(rs.getLong("rented_at"));
                    rentals.put(rental.getRegionName(), rental);
                }
            }

            // Trusted rows are read only after every rental is in the map. Rows naming a region
            // that has no rental are skipped silently.
            try (PreparedStatement stmt = conn.prepareStatement("SELECT region_name, player_name FROM rental_trusted");
                 ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    RegionRental.RentalInfo rental = rentals.get(rs.getString("region_name"));
                    if (rental != null) {
                        rental.addTrustedPlayer(rs.getString("player_name"));
                    }
                }
            }
        }

        LOGGER.debug("Loaded {} rentals from database", rentals.size());
        return rentals;
    }

    /**
     * Save several rentals in one transaction.
     */
    public static void saveRentals(Collection<RegionRental.RentalInfo> rentals) throws SQLException {
        // All rentals share one connection and transaction, so if any save throws, every rental in
        // the collection is rolled back, not just the one that failed. An empty collection commits
        // nothing.
        DatabaseManager.executeTransaction(conn -> {
            for (RegionRental.RentalInfo rental : rentals) {
                saveRental(conn, rental);
            }
        });
    }

    /**
     * Save one rental (INSERT or UPDATE) with its trusted players.
     */
    public static void saveRental(RegionRental.RentalInfo rental) throws SQLException {
        DatabaseManager.executeTransaction(conn -> saveRental(conn, rental));
    }

    /**
     * Delete a region's rental and its trusted players.
     */
    public static void deleteRental(String regionName) throws SQLException {
        DatabaseManager.executeTransaction(conn -> {
            // Trusted rows go first, then the rental, both in one transaction. A region with no
            // rental deletes nothing and raises no error.
            deleteTrusted(conn, regionName);
            try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM rentals WHERE region_name = ?")) {
                stmt.setString(1, regionName);
                stmt.executeUpdate();
            }
        });
    }

    private static void saveRental(Connection conn, RegionRental.RentalInfo rental) throws SQLException {
        // INSERT OR REPLACE deletes any row that conflicts on a unique constraint before
        // inserting, so a save can act as an update.
        String sql = """
            INSERT OR REPLACE INTO rentals (region_name, renter_uuid, renter_name, expiration_time, karma_price, rented_at)
            VALUES (?, ?, ?, ?, ?, ?)
        """;
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, rental.getRegionName());
            stmt.setString(2, rental.getRenterUUID().toString());
            stmt.setString(3, rental.getRenterName());
            stmt.setLong(4, rental.getExpirationTime());
            stmt.setInt(5, rental.getKarmaPrice());
            stmt.setLong(6, rental.getRentedAt());
            stmt.executeUpdate();
        }

        // Old trusted rows are removed before the current set is inserted. Names dropped from the
        // rental disappear, and saving again does not pile up duplicates. An empty trusted set
        // leaves the region with no rows.
        deleteTrusted(conn, rental.getRegionName());
        try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO rental_trusted (region_name, player_name) VALUES (?, ?)")) {
            for (String playerName : rental.getTrustedPlayers()) {
                stmt.setString(1, rental.getRegionName());
                stmt.setString(2, playerName);
                stmt.addBatch();
            }
            // All names go in one batch. With no names added, the batch is empty and writes
            // nothing.
            stmt.executeBatch();
        }
    }

    private static void deleteTrusted(Connection conn, String regionName) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM rental_trusted WHERE region_name = ?")) {
            stmt.setString(1, regionName);
            stmt.executeUpdate();
        }
    }
}
