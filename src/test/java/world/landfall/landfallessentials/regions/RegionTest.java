/*
 * Drives the region system through scripted commands on a test server and checks the console and
 * per-player output it prints. The tests cover the admin command tree, block protection and
 * explosions, entry and exit effects, and permission and flight tags. They also cover the timing
 * of cached permission checks, mob spawn control with a config reload, and RegionTagAPI calls made
 * directly against a running server. Each test starts its own server in a fresh temporary
 * directory and stops it at the end.
 */
package world.landfall.landfallessentials.regions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import world.landfall.landfallessentials.TestServer;
import world.landfall.landfallessentials.api.RegionTagAPI;

class RegionTest {
    /**
     * A new empty directory per test method keeps one test's saved server state from reaching
     * another.
     */
    @TempDir
    Path runDir;

    /** The /region admin commands (op 2). */
    @Test
    void regionAdminCommands() throws Exception {
        TestServer server = TestServer.start(runDir);
        // Bob is not opped, so his /region attempt must fail. The shop region lies inside town,
        // which is what puts it under town in the tree listing.
        String out = server.run("@join alice", "@join bob", "@op alice 2", "@as bob region list",
                "/region new town 0 0 0 100 100 100", "/region new shop 10 60 10 20 70 20", "/region new town 1 1 1 2 2 2",
                "/region new bad.name 1 1 1 2 2 2", "/region list", "/region list all", "/region info",
                "/region edit shop tag add pvp", "/region edit shop tag list", "/region query tag pvp",
                "/region edit shop tag remove pvp", "/region edit shop tag remove pvp", "/region edit shop tag add delete-locked",
                "/region remove shop", "/region edit shop tag clear", "/region edit shop messages entry chat Hello there",
                "/region edit shop sound minecraft:block.note_block.harp 40 music 0.5 1.5",
                "/region edit shop gamemode entry Creative", "/region edit shop gamemode entry bogus",
                "/region edit shop permission info", "/region info shop",
                "/region cuboid shop add 30 60 30 31 61 31", "/region cuboid shop list", "/region cuboid shop info 1",
                "/region cuboid shop remove 0", "/region cuboid shop remove 0", "@tp alice 30 60 30", "@ticks 5",
                "/region query player alice", "/region debug alice", "@as alice region admin", "/region admin status alice",
                "/region admin list", "@as alice region admin toggle", "/region admin performance shop",
                "/region remove shop", "/region list all", "/region new hell 0 60 0 10 70 10 minecraft:the_nether");
        assertTrue(out.contains("[bob] Unknown or incomplete command"), out);
        assertTrue(out.contains("[console] ✗ Region 'town' already exists."), out);
        assertTrue(out.contains("[console] ✗ Invalid region name 'bad.name'."), out);
        // Volumes count corners inclusively: town is 101³ = 1030301 blocks and shop is 11³ = 1331
        // blocks.
        assertTrue(out.contains("§7Total regions: §e2§7 (Top-level: §e1§7)\n\n§etown §7(1030301 blocks)\n  └─§eshop §7(1331 blocks)"), out);
        assertTrue(out.contains("[console] §bAll regions (§e2§b): §eshop§7, §etown"), out);
        assertTrue(out.contains("§etown §7(1030301 blocks, 1 subregions)"), out);
        assertTrue(out.contains("[console] §bTags for region '§eshop§b' (§e1§b): §epvp"), out);
        assertTrue(out.contains("[console] §bRegions with tag '§epvp§b' (§e1§b): §eshop"), out);
        // The tag is removed twice on purpose, and only the second attempt reports it missing.
        assertTrue(out.contains("[console] ✗ Tag 'pvp' not found on region 'shop'."), out);
        // The delete-locked tag blocks removal here. The tag clear that follows drops it too,
        // which lets the final removal of shop succeed.
        assertTrue(out.contains("[console] ✗ Region 'shop' is delete-locked!"), out);
        assertTrue(out.contains("[console] ✓ Cleared all tags from region 'shop'."), out);
        assertTrue(out.contains("Invalid gamemode: ") && out.contains("bogus"), out);
        // The rejected game mode must not be reported as set, and the info output still shows
        // creative.
        assertFalse(out.contains("to bogus"), out);
        assertTrue(out.contains("§bEntry Gamemode: §ecreative"), out);
        assertTrue(out.contains("§bEntry Message: §7Hello there\n§bSound: §7minecraft:block.note_block.harp (40 tick loop)"), out);
        assertTrue(out.contains("§ebuild§b: §c✗ DISABLED§b - §7Allows placing and breaking blocks"), out);
        // The added cuboid is index 1 with 2×2×2 = 8 blocks. Removing index 0 then leaves only
        // this cuboid, so the repeated removal is refused because it would remove the last one.
        assertTrue(out.contains("§b[§e1§b] §7(30, 60, 30) to (31, 61, 31)§b (§e8§b blocks)"), out);
        assertTrue(out.contains("§bMax corner: §7(31, 61, 31)"), out);
        assertTrue(out.contains("[console] ✓ Removed cuboid 0 from region 'shop'. Region now has 1 cuboid(s)."), out);
        assertTrue(out.contains("'shop'. Invalid index or cannot remove the last cuboid."), out);
        assertTrue(out.contains("§bCurrent regions (§e2§b): §eshop§7, §etown"), out);
        // Alice at (30, 60, 30) is in both shop, now only the 8-block cuboid, and town. Shop, the
        // smaller of the two, carries the priority mark.
        assertTrue(out.contains("  - shop (volume: 8 blocks) ← PRIORITY"), out);
        // The bare /region admin turns bypass on for alice, and her later toggle turns it off
        // again.
        assertTrue(out.contains("[alice] ✓ Admin bypass mode ENABLED"), out);
        assertTrue(out.contains("[console] Admin bypass mode for alice is: ENABLED"), out);
        assertTrue(out.contains("§e• alice§7 (online)"), out);
        assertTrue(out.contains("[alice] ✓ Admin bypass mode DISABLED"), out);
        assertTrue(out.contains("[console] §bOptimization Level: §7Basic (using bounding box check only)"), out);
        assertTrue(out.contains("[console] ✓ Removed region 'shop'."), out);
        assertTrue(out.contains("[console] §bAll regions (§e1§b): §etown"), out);
        assertTrue(out.contains("[console] ✓ Added region 'hell' in the_nether from (0, 60, 0) to (10, 70, 10)"), out);
        server.stop();
    }

    /** Build, interact, bucket use denied unless a tag, owner, override node, whitelist or bypass allows; explosions. */
    @Test
    void protectionDeniesUnlessAllowedAndExplosionsSpareProtectedRegions() throws Exception {
        // The extra config line whitelists oak planks for interaction, which is what lets alice
        // use the planks while the stone next to them is refused.
        TestServer server = TestServer.start(runDir, "whitelistedInteractBlocks = [\"minecraft:oak_planks\"]");
        // Town covers all other spots. Yard grants build, home names bob as owner, and town
        // carries explosion-protect and an override node. Alice's breaks at 15, 35 and 60 show the
        // build tag allowing her, the owner tag refusing her but not bob, and the override node
        // once granted. Bob's last break passes only through admin bypass.
        String out = server.run("@join alice", "@join bob", "/region new town 0 0 0 100 200 100",
                "/region new yard 10 10 10 20 20 20", "/region new home 30 10 30 40 20 40",
                "/region edit town tag add explosion-protect", "/region edit town tag add \"override:town.edit\"",
                "/region edit yard tag add build", "/region edit home tag add \"owner:bob\"",
                "@setblock 50 50 50 minecraft:stone", "@setblock 15 15 15 minecraft:stone", "@setblock 35 15 35 minecraft:stone",
                "@setblock 60 60 60 minecraft:stone", "@setblock 61 60 60 minecraft:stone",
                "@break alice 50 50 50", "@place alice 50 51 50 minecraft:stone", "@use alice 50 50 50",
                "@setblock 52 50 50 minecraft:oak_planks", "@use alice 52 50 50",
                "@give alice landfallessentials:bucket_of_slag", "@use alice 50 50 50",
                "@break alice 15 15 15", "@break alice 35 15 35", "@break bob 35 15 35", "@perm alice town.edit true",
                "@break alice 60 60 60", "/region admin enable bob", "@break bob 61 60 60",
                "@setblock 15 15 15 minecraft:stone", "@explode 15.5 15.5 15.5 2",
                "@setblock 100 150 50 minecraft:stone", "@setblock 102 150 50 minecraft:stone", "@explode 101.5 150.5 50.5 1.2",
                "@perm alice town.edit false", "@tp alice 50 64 -3", "@setblock 50 65 0 minecraft:stone", "@useitem alice");
        assertTrue(out.contains("[alice actionbar] §cYou cannot break blocks in this region!"), out);
        assertTrue(out.contains("alice could not break Block{minecraft:stone} at 50 50 50 (cancelled)"), out);
        assertTrue(out.contains("[alice actionbar] §cYou cannot place blocks in this region!"), out);
        assertTrue(out.contains("[alice actionbar] §cYou cannot interact with blocks in this region!"), out);
        assertTrue(out.contains("[console] alice used 52 50 50"), out);
        assertTrue(out.contains("[alice actionbar] §cYou cannot use buckets in this region!"), out);
        assertTrue(out.contains("alice broke Block{minecraft:stone} at 15 15 15"), out);
        assertTrue(out.contains("alice could not break Block{minecraft:stone} at 35 15 35"), out);
        assertTrue(out.contains("bob broke Block{minecraft:stone} at 35 15 35"), out);
        assertTrue(out.contains("alice broke Block{minecraft:stone} at 60 60 60"), out);
        assertTrue(out.contains("bob broke Block{minecraft:stone} at 61 60 60"), out);
        // Yard has no explosion-protect tag of its own, yet the blast inside it destroys nothing,
        // so the enclosing town's tag protects it.
        assertTrue(out.contains("Explosion at 15.5 15.5 15.5 radius 2.0: 0 blocks"), out);
        // Of the two stones beside the blast, x = 100 is inside town (max x 100) and is spared,
        // while x = 102 is outside and is the one block destroyed.
        assertTrue(out.contains("Explosion at 101.5 150.5 50.5 radius 1.2: 1 blocks"), out);
        // Alice stands at z = -3, outside town (min z 0), while the block at z = 0 is inside it.
        // Her override node is revoked first so it cannot allow the use.
        assertTrue(out.contains("[console] alice item use cancelled"), "a bucket used from outside on a block inside: " + out);
        server.stop();
    }

    /** Entry/exit messages, sound, game mode, rental status; permission: damages, flight: flies, teleports blocked. */
    @Test
    void entryAndExitEffectsRestrictedRegionsAndFlight() throws Exception {
        TestServer server = TestServer.start(runDir);
        // Alice and carol start inside shop (20..30) and bob inside the rentable plot. After 25
        // ticks alice moves out to 60, 64, 60, which triggers her exit messages, sound stop and
        // game mode change.
        String out = server.run("@join alice", "@join bob", "@join carol", "/region new shop 20 60 20 30 70 30",
                "/region edit shop messages entry chat &aWelcome", "/region edit shop messages entry actionbar Hi",
                "/region edit shop messages exit chat Goodbye", "/region edit shop messages exit actionbar Bye",
                "/region edit shop sound minecraft:block.note_block.harp 20", "/region edit shop gamemode entry adventure",
                "/region edit shop gamemode exit survival", "/region new plot 40 60 40 50 70 50",
                "/region edit plot tag add \"rentable:50\"", "@tp alice 25 64 25", "@tp bob 45 64 45", "@tp carol 26 64 26",
                "@ticks 25", "@tp alice 60 64 60", "@ticks 5");
        // A sound set with no category, volume or pitch is played as ambient at volume 1.0 and
        // pitch 1.0.
        assertTrue(out.contains("[alice] §aWelcome\n[alice actionbar] Hi\n"
                + "[alice sound] minecraft:block.note_block.harp (ambient) volume 1.0 pitch 1.0\n[alice gamemode] adventure"), out);
        assertTrue(out.contains("[bob actionbar] §aAvailable for rent: §e50 karma/week §7(/rent)"), out);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
        // exactly the number of occurrences.
        assertEquals(2, out.split("\\[alice sound\\]", -1).length - 1, "played on entry and looped after 20 ticks");
        assertEquals(2, out.split("\\[carol sound\\]", -1).length - 1, "each player has their own loop");
        assertTrue(out.contains("[alice] Goodbye\n[alice actionbar] Bye\n"
                + "[alice <- stop_sound minecraft:block.note_block.harp ambient]\n[alice gamemode] survival"), out);

        // The plain tp lines run the server's teleport command, which the region refuses for
        // alice. The @tp line puts her inside anyway, so both the refusal and the restricted-area
        // treatment show up.
        out = server.run("/region new vault 200 60 200 210 70 210", "/region edit vault tag add \"permission:vault.enter\"",
                "/region edit vault tag add \"flight:vault.fly\"", "tp alice 205 64 205", "@tp alice 205 64 205", "@ticks 5",
                "@perm bob vault.enter true", "@perm bob vault.fly true", "tp bob 205 64 205", "@ticks 5", "@state alice",
                "@tp bob 300 64 300", "@ticks 5");
        assertTrue(out.contains("[alice] §cTeleportation blocked: You don't have permission to enter region 'vault'"), out);
        assertFalse(out.contains("[alice teleport]"), out);
        assertTrue(out.contains("[alice] §cYou are in a restricted area: vault"), out);
        // After 5 ticks in the vault without its node, alice is down to 16 of 20 health.
        assertTrue(out.contains("[alice state] health 16.0/20.0"), out);
        assertTrue(out.contains("[bob teleport] 205.50, 64.00, 205.50 in minecraft:overworld"), out);
        assertTrue(out.contains("[bob abilities] mayfly=true, flying=true"), out);
        // Moving bob out to x = 300 takes both flight abilities away again.
        assertTrue(out.contains("[bob abilities] mayfly=false, flying=false"), out);
        server.stop();
    }

    /** A node granted or revoked while inside is seen once the 40-tick cache expires, though another node is checked first. */
    @Test
    void flightNodeGrantedInsideTheRegionTakesEffect() throws Exception {
        TestServer server = TestServer.start(runDir);
        // Alice enters with vault.enter only. Vault.fly is granted 10 ticks in, and the 60 ticks
        // that follow run past the 40-tick cache.
        String out = server.run("@join alice", "/region new vault 200 60 200 210 70 210",
                "/region edit vault tag add \"permission:vault.enter\"", "/region edit vault tag add \"flight:vault.fly\"",
                "@perm alice vault.enter true", "@tp alice 205 64 205", "@ticks 10", "@perm alice vault.fly true", "@ticks 60");
        assertTrue(out.contains("[alice abilities] mayfly=true, flying=true"), out);
        // A node first checked mid-way (entering gold) keeps no revoked node (vault.enter) past its 40 ticks.
        out = server.run("@join bob", "/region new gold 200 60 200 202 70 202", "/region edit gold tag add \"permission:gold.enter\"",
                "@perm bob vault.enter true", "@perm bob gold.enter true", "@tp bob 205 64 205", "@ticks 5",
                "@perm bob vault.enter false", "@ticks 25", "@tp bob 201 64 201", "@ticks 15");
        // Bob's vault.enter was looked up at his teleport, and it is revoked 5 ticks later. The 25
        // + 15 ticks after that bring him to 45 ticks past the lookup, beyond its 40. The
        // gold.enter lookup at tick 30 does not keep the vault result alive.
        assertTrue(out.contains("[bob] §cYou are in a restricted area: vault"), out);
        server.stop();
    }

    /** Peaceful stops hostile mobs, nomobs stops all; off with mobSpawnControlEnabled = false, on again at a reload. */
    @Test
    void peacefulAndNomobsRegionsCancelMobJoins() throws Exception {
        TestServer server = TestServer.start(runDir);
        // The zombie and the first cow spawn in the peaceful farm, the second cow in the nomobs
        // lair, and the last zombie outside both regions.
        String out = server.run("/region new farm 100 60 100 120 80 120", "/region edit farm tag add peaceful",
                "/region new lair 200 60 200 210 70 210", "/region edit lair tag add nomobs",
                "@spawn minecraft:zombie 110 64 110", "@spawn minecraft:cow 110 64 110", "@spawn minecraft:cow 205 64 205",
                "@spawn minecraft:zombie 300 64 300");
        assertTrue(out.contains("[console] Spawn cancelled: Monster['entity.minecraft.zombie'"), out);
        assertTrue(out.contains("[console] Spawned Animal['entity.minecraft.cow'") && out.contains("Spawn cancelled: Animal"), out);
        assertTrue(out.contains("[console] Spawned Monster['entity.minecraft.zombie'"), out);
        server.stop();

        // A separate subdirectory gives this server its own config file, started with spawn
        // control off.
        server = TestServer.start(runDir.resolve("off"), "mobSpawnControlEnabled = false");
        out = server.run("/region new lair 200 60 200 210 70 210", "/region edit lair tag add nomobs",
                "@spawn minecraft:zombie 205 64 205");
        assertTrue(out.contains("[console] Spawned Monster['entity.minecraft.zombie'"), out);
        // The whole config file is overwritten with one line that turns control back on. The 20
        // ticks let the running server pick up the change before the next spawn.
        Files.writeString(runDir.resolve("off/config/landfallessentials-common.toml"), "mobSpawnControlEnabled = true\n");
        out = server.run("@ticks 20", "@spawn minecraft:zombie 205 64 205");
        assertTrue(out.contains("[console] Spawn cancelled: Monster['entity.minecraft.zombie'"), out);
        server.stop();
    }

    /** RegionTagAPI called directly. */
    @Test
    void regionTagApi() throws Exception {
        TestServer server = TestServer.start(runDir);
        server.run("@join alice", "/region new market 0 60 0 20 80 20", "/region edit market tag add trade",
                "/region new docks 100 60 100 120 80 120", "/region edit docks tag add trade", "@ticks 5");
        ServerPlayer alice = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName("alice");
        // The padded name " trade " still matches the stored tag "trade".
        assertTrue(RegionTagAPI.isPlayerInTaggedRegion(alice, " trade "));
        assertFalse(RegionTagAPI.isPlayerInTaggedRegion(alice, "pvp"));
        assertEquals(Set.of("trade"), RegionTagAPI.getPlayerRegionTags(alice));
        // Compared as sets because the order of the returned list is not part of what is checked.
        assertEquals(Set.of("docks", "market"), Set.copyOf(RegionTagAPI.getRegionsWithTag("trade")));
        assertEquals(List.of(), RegionTagAPI.getRegionsWithTag("pvp"));
        assertTrue(RegionTagAPI.regionHasTag("docks", "trade"));
        assertEquals(Set.of("trade"), RegionTagAPI.getRegionTags("market"));
        assertEquals(Set.of("trade"), RegionTagAPI.getAllTags());
        // A blank region name is rejected with an exception instead of yielding an empty set.
        assertThrows(IllegalArgumentException.class, () -> RegionTagAPI.getRegionTags(" "));
        // The set of all tags handed to callers cannot be modified.
        assertThrows(UnsupportedOperationException.class, () -> RegionTagAPI.getAllTags().add("x"));
        server.stop();
    }
}
