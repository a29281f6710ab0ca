package world.landfall.landfallessentials.database;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.regions.Region;
import world.landfall.landfallessentials.regions.RegionRental;

/**
 * Migrates legacy JSON data to SQLite database.
 * Runs if JSON files exist, the migration marker is absent and the database is empty.
 * Moves JSON files to backup paths after successful migration.
 */
public class JsonToSqliteMigrator {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonToSqliteMigrator.class);

    // JSON file paths
    private static final File REGIONS_JSON = new File(
        FMLPaths.CONFIGDIR.get().toFile() + "/landfallessentials/regions.json"
    );

    /**
     * This path is resolved in the game folder (FMLPaths.GAMEDIR), not in the mod's folder under
     * FMLPaths.CONFIGDIR like the regions file.
     */
    private static final File RENTALS_JSON = new File(FMLPaths.GAMEDIR.get().toFile(), "config/landfall_rentals.json");

    // Backup paths
    private static final File REGIONS_BACKUP = new File(
        FMLPaths.CONFIGDIR.get().toFile() + "/landfallessentials/regions.json.backup"
    );

    private static final File RENTALS_BACKUP = new File(FMLPaths.GAMEDIR.get().toFile(), "config/landfall_rentals.json.backup");

    // Marker file to track migration completion
    private static final File MIGRATION_MARKER = new File(
        FMLPaths.CONFIGDIR.get().toFile() + "/landfallessentials/.migrated_to_sqlite"
    );

    // Gson for deserialization (excludeFieldsWithoutExposeAnnotation for @Expose support)
    private static final Gson GSON = new GsonBuilder()
        .excludeFieldsWithoutExposeAnnotation()
        .setPrettyPrinting()
        .create();

    /**
     * Migrates data from JSON files to SQLite database.
     * Only runs if migration marker doesn't exist and database is empty.
     *
     * @return true if migration was performed, false if skipped
     */
    public static boolean migrateIfNeeded() {
        // Check if migration already completed
        if (MIGRATION_MARKER.exists()) {
            LOGGER.debug("Migration marker found, skipping JSON to SQLite migration");
            return false;
        }

        // Check if any JSON files exist
        boolean hasRegionsJson = REGIONS_JSON.exists() && REGIONS_JSON.length() > 0;
        boolean hasRentalsJson = RENTALS_JSON.exists() && RENTALS_JSON.length() > 0;

        // Zero-length files count as absent. When nothing is found, the marker is still written,
        // so JSON files that appear later are never migrated.
        if (!hasRegionsJson && !hasRentalsJson) {
            LOGGER.info("No JSON files found to migrate, marking migration as complete");
            createMigrationMarker();
            return false;
        }

        // Check if database already has data
        try {
            // Only regions and rentals are checked. If either has rows, the marker is written and
            // the JSON is left unread for good.
            if (!isDatabaseEmpty()) {
                LOGGER.warn("Database is not empty, skipping migration to avoid data loss");
                LOGGER.warn("If you want to force migration, delete the database file at: {}",
                    DatabaseManager.getDatabasePath());
                createMigrationMarker();
                return false;
            }
        } catch (SQLException e) {
            // No marker is written here, so the check is tried again on the next startup.
            LOGGER.error("Failed to check if database is empty", e);
            return false;
        }

        LOGGER.info("Starting JSON to SQLite migration...");
        long startTime = System.currentTimeMillis();

        try {
            int regionCount = 0;
            int rentalCount = 0;

            // Migrate regions
            if (hasRegionsJson) {
                // Regions are migrated before rentals because rentals rows reference regions.
                regionCount = migrateRegions();
                LOGGER.info("Migrated {} regions from JSON to SQLite", regionCount);
            }

            // Migrate rentals
            if (hasRentalsJson) {
                rentalCount = migrateRentals();
                LOGGER.info("Migrated {} rentals from JSON to SQLite", rentalCount);
            }

            // Create backups
            backupJsonFiles();

            // Create migration marker
            createMigrationMarker();

            long duration = System.currentTimeMillis() - startTime;
            LOGGER.info("Migration completed successfully in {}ms ({} regions, {} rentals)",
                duration, regionCount, rentalCount);

            return true;

        } catch (Exception e) {
            LOGGER.error("Migration failed! Original JSON files are preserved.", e);
            // The database was empty before: take back what was written, so the retry at the next
            // startup still finds it empty
            try {
                for (String regionName : RentalDAO.loadAllRentals().keySet()) {
                    RentalDAO.deleteRental(regionName);
                }
                for (String regionName : RegionDAO.loadAllRegions().keySet()) {
                    RegionDAO.deleteRegion(regionName);
                }
            } catch (SQLException ex) {
                LOGGER.error("Failed to remove the partly migrated data", ex);
            }
            // Don't create marker so migration can be retried
            return false;
        }
    }

    /**
     * Migrates regions from regions.json to SQLite.
     *
     * @return Number of regions migrated
     * @throws IOException if JSON file cannot be read
     * @throws SQLException if database insert fails
     */
    private static int migrateRegions() throws IOException, SQLException {
        LOGGER.info("Migrating regions from: {}", REGIONS_JSON.getAbsolutePath());

        try (FileReader reader = new FileReader(REGIONS_JSON)) {
            Type type = new TypeToken<Map<String, Region>>(){}.getType();
            // Only fields annotated with @Expose are read. An empty or whitespace-only file gives
            // null, which is handled below.
            Map<String, Region> regions = GSON.fromJson(reader, type);

            if (regions == null || regions.isEmpty()) {
                LOGGER.warn("No regions found in JSON file");
                return 0;
            }

            // Save all regions to database
            RegionDAO.saveRegions(regions.values());

            // The JSON map keys are not used. Only the Region values are saved, and the count is
            // the number of entries.
            return regions.size();
        }
    }

    /**
     * Migrates rentals from landfall_rentals.json to SQLite.
     *
     * @return Number of rentals migrated
     * @throws IOException if JSON file cannot be read
     * @throws SQLException if database insert fails
     */
    private static int migrateRentals() throws IOException, SQLException {
        LOGGER.info("Migrating rentals from: {}", RENTALS_JSON.getAbsolutePath());

        // Rentals are read without the @Expose filter
        Gson rentalGson = new GsonBuilder()
            .setPrettyPrinting()
            .create();

        try (FileReader reader = new FileReader(RENTALS_JSON)) {
            Type type = new TypeToken<Map<String, RegionRental.RentalInfo>>(){}.getType();
            Map<String, RegionRental.RentalInfo> rentals = rentalGson.fromJson(reader, type);

            if (rentals == null || rentals.isEmpty()) {
                LOGGER.warn("No rentals found in JSON file");
                return 0;
            }

            // Save all rentals to database
            RentalDAO.saveRentals(rentals.values());

            return rentals.size();
        }
    }

    /**
     * Moves JSON files to their backup paths after successful migration.
     */
    private static void backupJsonFiles() {
        if (REGIONS_JSON.exists()) {
            if (REGIONS_JSON.renameTo(REGIONS_BACKUP)) {
                LOGGER.info("Backed up regions JSON to: {}", REGIONS_BACKUP.getAbsolutePath());
            } else {
                LOGGER.warn("Failed to backup regions JSON file");
            }
        }

        if (RENTALS_JSON.exists()) {
            if (RENTALS_JSON.renameTo(RENTALS_BACKUP)) {
                LOGGER.info("Backed up rentals JSON to: {}", RENTALS_BACKUP.getAbsolutePath());
            } else {
                LOGGER.warn("Failed to backup rentals JSON file");
            }
        }
    }

    /**
     * Creates a marker file to indicate migration has been completed.
     * This prevents re-running migration on subsequent startups.
     */
    private static void createMigrationMarker() {
        try {
            MIGRATION_MARKER.getParentFile().mkdirs();
            // createNewFile returns false when the marker already exists. That case is silent, and
            // it is not an error.
            if (MIGRATION_MARKER.createNewFile()) {
                LOGGER.info("Created migration marker file");
            }
        } catch (IOException e) {
            // The failure is only logged. The caller still reports success, and migration runs
            // again on the next startup if the database is empty.
            LOGGER.error("Failed to create migration marker file", e);
        }
    }

    /**
     * Checks if the database is empty (no regions or rentals).
     *
     * @return true if database is empty
     * @throws SQLException if query fails
     */
    private static boolean isDatabaseEmpty() throws SQLException {
        Map<String, Region> regions = RegionDAO.loadAllRegions();
        Map<String, RegionRental.RentalInfo> rentals = RentalDAO.loadAllRentals();
        return regions.isEmpty() && rentals.isEmpty();
    }

    /**
     * Resets the migration marker to force re-migration on next startup.
     * Only use this if you've manually verified the database needs to be rebuilt.
     */
    public static void resetMigrationMarker() {
        if (MIGRATION_MARKER.exists()) {
            // Removing the marker alone does not force a re-run. The next startup also needs a
            // non-empty JSON file and a database with no regions or rentals.
            if (MIGRATION_MARKER.delete()) {
                LOGGER.info("Migration marker deleted, migration will run on next startup");
            } else {
                LOGGER.error("Failed to delete migration marker");
            }
        }
    }

    /**
     * Checks if migration has been completed.
     *
     * @return true if migration marker exists
     */
    public static boolean isMigrationComplete() {
        return MIGRATION_MARKER.exists();
    }

    /**
     * Gets the path to the regions JSON file.
     *
     * @return The file
     */
    public static File getRegionsJsonFile() {
        return REGIONS_JSON;
    }

    /**
     * Gets the path to the rentals JSON file.
     *
     * @return The file
     */
    public static File getRentalsJsonFile() {
        return RENTALS_JSON;
    }
}
