package world.landfall.landfallessentials.database;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteDataSource;

/**
 * Opens the mod's SQLite database in the world folder. Every getConnection call returns a new
 * auto-commit connection that the caller closes, so the server thread, the async writer and the
 * approval executor never share one. Foreign keys stay off on these connections.
 */
public class DatabaseManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseManager.class);
    private static final String DATABASE_FILE = "landfallessentials.db";

    private static volatile SQLiteDataSource dataSource;
    private static volatile String databasePath;

    /**
     * Work run inside one transaction on a single connection.
     */
    @FunctionalInterface
    public interface TransactionWork {
        void execute(Connection connection) throws SQLException;
    }

    /**
     * Opens (or creates) the database in the world folder and creates the tables. A later call
     * replaces the database opened before.
     */
    public static synchronized void initialize(File worldFolder) throws SQLException {
        worldFolder.mkdirs();
        String path = new File(worldFolder, DATABASE_FILE).getAbsolutePath();
        SQLiteDataSource source = new SQLiteDataSource();
        source.setUrl("jdbc:sqlite:" + path);

        // The schema runs on a connection of its own, so its foreign-key pragma stays there.
        try (Connection conn = source.getConnection()) {
            DatabaseSchema.createTables(conn);
        }

        dataSource = source;
        databasePath = path;
        LOGGER.info("Opened database at {}", path);
    }

    public static Connection getConnection() throws SQLException {
        SQLiteDataSource source = dataSource;
        if (source == null) {
            throw new SQLException("Database not initialized");
        }
        return source.getConnection();
    }

    /**
     * Runs the work in one transaction: commits, or rolls back and rethrows.
     */
    public static void executeTransaction(TransactionWork work) throws SQLException {
        try (Connection conn = getConnection()) {
            conn.setAutoCommit(false);
            try {
                work.execute(conn);
                conn.commit();
            } catch (SQLException | RuntimeException e) {
                conn.rollback();
                throw e;
            }
        }
    }

    /**
     * No connection stays open between calls, so nothing is closed here. The database stays
     * reachable so writes still queued on other threads (client approvals) are not lost.
     */
    public static void shutdown() {
        LOGGER.info("Database at {} shut down", databasePath);
    }

    public static String getDatabasePath() {
        return databasePath;
    }
}
