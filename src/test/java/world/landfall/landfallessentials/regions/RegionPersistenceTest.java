/*
 * Checks that regions, markets and rentals made in one server run are read back by the next run in
 * the same directory. It also checks that legacy JSON region and rental files are imported into
 * the database and renamed to .backup. Three servers start one after another over one temporary
 * directory. The first runs with the legacy files in place. The second adds data and writes both
 * while running and at stop. The third inspects what was loaded.
 */
package world.landfall.landfallessentials.regions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import world.landfall.landfallessentials.TestServer;
import world.landfall.landfallessentials.database.RegionDAO;

/** Its own class: the JSON importer fixes its file paths at the first start in the JVM. */
class RegionPersistenceTest {
    /**
     * JUnit supplies a new empty directory for each test method, and every server start here uses
     * it as the run directory.
     */
    @TempDir
    Path runDir;

    /** SQLite in the world folder, background and stop writes, one-time JSON import, restart. */
    @Test
    void regionsMarketsAndRentalsSurviveARestartAndOldJsonIsImportedOnce() throws Exception {
        Path json = runDir.resolve("config/landfallessentials/regions.json");
        Files.createDirectories(json.getParent());
        Files.writeString(json, "{\"legacy\": {\"name\": \"legacy\", \"dimension\": \"minecraft:overworld\", \"cuboids\": "
                + "[{\"minX\": 100, \"minY\": 60, \"minZ\": 100, \"maxX\": 110, \"maxY\": 70, \"maxZ\": 110}], \"tags\": [\"interact\"]}}");
        Path rentals = runDir.resolve("config/landfall_rentals.json");
        // This rentals entry holds a bare number instead of a rental object. The file is rewritten
        // with a well-formed rental before the second start, and the final assertion expects that
        // entry's renter, bob.
        Files.writeString(rentals, "{\"legacy\": 5}");
        TestServer.start(runDir).stop();
        Files.writeString(rentals, "{\"legacy\": {\"regionName\": \"legacy\", \"renterUUID\": \"" + UUID.randomUUID()
                + "\", \"renterName\": \"bob\", \"expirationTime\": " + (System.currentTimeMillis() + 86_400_000L * 3)
                + ", \"karmaPrice\": 20}}");
        TestServer server = TestServer.start(runDir);
        String out = server.run("/region new spawn 0 60 0 20 80 20", "/region edit spawn tag add build",
                "/region cuboid spawn add 30 60 30 40 70 40", "/rent market create Shops 10 100", "@wait 6");
        // Read straight from the database while the server is still running, after the scripted
        // wait, so it shows the region reached storage without a stop.
        assertTrue(RegionDAO.loadAllRegions().get("spawn").hasTag("build"), "written in the background");
        out += server.run("/region new plot 50 60 50 60 70 60", "/region edit plot tag add \"rentable:50\"", "@join alice",
                "karma set alice 100", "@tp alice 55 64 55", "@ticks 5", "@as alice rent", "@stop");
        assertTrue(out.contains("[alice] Successfully rented region 'plot' for 1 week (cost: 50 karma)."), out);
        assertTrue(Files.exists(runDir.resolve("world/landfallessentials.db")));
        // Each legacy file must end up renamed, with no original left behind, so a later start
        // finds nothing to import again.
        assertTrue(Files.exists(runDir.resolve("config/landfallessentials/regions.json.backup")) && !Files.exists(json));
        assertTrue(Files.exists(runDir.resolve("config/landfall_rentals.json.backup")) && !Files.exists(rentals));

        server = TestServer.start(runDir);
        out = server.run("/region info spawn", "/region info legacy", "/rent market list", "/region new spawn 1 1 1 2 2 2",
                "@join alice", "@tp alice 55 64 55", "@ticks 5");
        // Spawn's two cuboids, counted with inclusive corners, are 21×21×21 = 9261 and 11×11×11 =
        // 1331 blocks, giving the 10592 total.
        assertTrue(out.contains("§bCuboids: §e2\n§bOverall bounds: §7(0, 60, 0) to (40, 80, 40)\n§bVolume: §e10592§b blocks\n"
                + "§bTags: §ebuild"), out);
        assertTrue(out.contains("§bDimension: §7overworld\n§bCuboids: §e1\n§bOverall bounds: §7(100, 60, 100) to (110, 70, 110)"), out);
        assertTrue(out.contains("§bTags: §einteract"), out);
        assertTrue(out.contains("§eShops §7(0/0 rented, 0%)\n  §bCurrent: §e10 karma/week §7(floor: 10, ceiling: 100)"), out);
        // Recreating spawn is refused, which shows the name was loaded back from storage.
        assertTrue(out.contains("[console] ✗ Region 'spawn' already exists."), out);
        // A one-week rental made moments before the restart shows 6 days remaining, not 7.
        assertTrue(out.contains("[alice actionbar] §6Owned by §ealice§6 (6 days remaining)"), out);
        assertEquals("bob", RegionRental.getRental("legacy").getRenterName());
        server.stop();
    }
}
