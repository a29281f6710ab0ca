/*
 * Tests renting with karma, extension by another player, trust, admin unrent, and expiry across a
 * restart. It also tests rental markets whose price moves with occupancy, and market membership as
 * regions and markets are removed. Each scenario is scripted against a test server and checked by
 * its output. Two tests restart in the same directory to see what was stored, and one starts in a
 * different directory to see what was not carried over.
 */
package world.landfall.landfallessentials.regions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import world.landfall.landfallessentials.TestServer;
import world.landfall.landfallessentials.database.RentalDAO;

class RentalTest {
    @TempDir
    Path runDir;

    /** /rent with karma, extension, trust/untrust, owner and trusted rights, admin unrent, expiry. */
    @Test
    void rentExtendTrustUnrentAndExpire() throws Exception {
        TestServer server = TestServer.start(runDir);
        // Alice has 120 karma and plot costs 50 a week, so 3 weeks (150) is refused and 2 weeks
        // (100) leaves her 20. Bob's break is refused until alice trusts him, and his own trust
        // attempt fails because he rents nothing there.
        String out = server.run("@join alice", "@join bob", "/region new plot 40 60 0 50 70 10",
                "/region edit plot tag add \"rentable:50\"", "/region new old 60 60 0 70 70 10",
                "/region edit old tag add \"rentable:10\"", "karma set alice 120", "karma set bob 100",
                "@tp alice 45 64 5", "@tp bob 45 64 5", "@ticks 5", "@as alice rent 3", "@as alice rent 2", "@as bob rent",
                "@setblock 45 64 6 minecraft:stone", "@setblock 45 64 7 minecraft:stone", "@setblock 45 64 8 minecraft:stone",
                "@break bob 45 64 6", "@break alice 45 64 8", "@as bob rent trust alice", "@as alice rent trust bob",
                "@break bob 45 64 7", "@as bob rent", "@as alice rent 3", "@as alice rent untrust bob", "@as alice karma",
                "@as alice rent unrent", "/rent admin unrent plot", "/rent admin unrent plot", "@as bob rent", "@op alice 2",
                "@as alice rent unrent");
        assertTrue(out.contains("[alice] Insufficient karma! You need 150 karma but only have 120."), out);
        assertTrue(out.contains("[alice] Successfully rented region 'plot' for 2 weeks (cost: 100 karma)."), out);
        assertTrue(out.contains("[bob] Region 'plot' is already rented by alice."), out);
        assertTrue(out.contains("bob could not break Block{minecraft:stone} at 45 64 6 (cancelled)"), out);
        assertTrue(out.contains("alice broke Block{minecraft:stone} at 45 64 8"), out);
        assertTrue(out.contains("[bob] ✗ You don't own any rented regions in your current location."), out);
        assertTrue(out.contains("[alice] Successfully trusted player 'bob' in region 'plot'."), out);
        assertTrue(out.contains("bob broke Block{minecraft:stone} at 45 64 7"), out);
        // Bob, with 100 karma, pays 50 to extend alice's rental by a week, making 3 weeks. Alice
        // asking for 3 more would make 6, over the 5-week limit.
        assertTrue(out.contains("[alice] §a[Rental] §ebob extended your rental for region 'plot' by 1 week."), out);
        assertTrue(out.contains("[bob] Extended rental for region 'plot' (owned by alice) by 1 week (cost: 50 karma)."), out);
        assertTrue(out.contains("[alice] Cannot extend rental beyond maximum duration of 5 weeks total."), out);
        assertTrue(out.contains("[alice] Successfully untrusted player 'bob' from region 'plot'."), out);
        assertTrue(out.contains("[alice] §eYour current Karma: §720"), out);
        // Alice is not yet an operator, so her /rent unrent fails to parse. Once she has op 2, the
        // same command force-unrents bob's later rental.
        assertTrue(out.contains("[alice] Incorrect argument for command\n[alice] rent unrent<--[HERE]"), out);
        assertTrue(out.contains("[console] Successfully force-unrented region 'plot' (was rented by alice)."), out);
        // The second admin unrent finds no rental left and says so.
        assertTrue(out.contains("[console] Region 'plot' is not currently rented."), out);
        assertTrue(out.contains("[bob] Successfully rented region 'plot' for 1 week (cost: 50 karma)."), out);
        assertTrue(out.contains("[alice] Successfully force-unrented region 'plot' (was rented by bob)."), out);

        // A rental for old that expired a second ago is written straight to storage before the
        // restart. Afterwards old shows as available and alice can rent it.
        RentalDAO.saveRental(new RegionRental.RentalInfo("old", UUID.randomUUID(), "carol", System.currentTimeMillis() - 1000, 10));
        server.stop();
        server = TestServer.start(runDir);
        out = server.run("@join alice", "@tp alice 65 64 5", "@ticks 5", "@as alice rent");
        assertTrue(out.contains("[alice actionbar] §aAvailable for rent: §e10 karma/week §7(/rent)"), out);
        assertTrue(out.contains("[alice] Successfully rented region 'old' for 1 week (cost: 10 karma)."), out);
        server.stop();
    }

    /** /rent market create|delete|list|info|setfloor|setceiling|setexponent; price follows occupancy. */
    @Test
    void marketsPriceFollowsOccupancy() throws Exception {
        TestServer server = TestServer.start(runDir);
        // The second create of Shops is refused, and so is floor 100 over ceiling 10. Regions
        // created with the market's name become 'Shops #1' and 'Shops #2' in it.
        String out = server.run("@join alice", "/rent market create Shops 10 100", "/rent market create Shops 10 100",
                "/rent market create Bad 100 10", "/region new Shops 0 60 100 10 70 110", "/region new Shops 20 60 100 30 70 110",
                "/rent market info Shops", "karma set alice 100", "@tp alice 5 64 105", "@ticks 5", "@as alice rent",
                "/rent market list", "/rent market setexponent Shops 1.0", "/rent market setfloor Shops 20",
                "/rent market setceiling Shops 200", "/rent market setfloor Shops 500", "/rent market info Shops",
                "/rent market delete Shops",
                "/rent market list", "/rent market info Shops");
        assertTrue(out.contains("[console] ✓ Created market 'Shops' with floor=10, ceiling=100, exponent=1.50"), out);
        assertTrue(out.contains("[console] ✗ Market 'Shops' already exists."), out);
        assertTrue(out.contains("[console] ✗ Floor price cannot be higher than ceiling price."), out);
        assertTrue(out.contains("[console] ✓ Added region 'Shops #2' (market: Shops) in overworld"), out);
        assertTrue(out.contains("§bCurrent Price: §e10 karma/week\n§bOccupancy: §e0.0% §7(0 / 2 rented)"), out);
        assertTrue(out.contains("[alice actionbar] §aAvailable: §e10 karma/week §7(Shops: 0% occupied)"), out);
        assertTrue(out.contains("[alice] Successfully rented region 'Shops #1' for 1 week (cost: 10 karma)."), out);
        // With one of two regions rented, occupancy is 0.5. The quoted prices fit floor + (ceiling
        // − floor) × occupancy^exponent, rounded down: 10 + 90 × 0.5^1.5 ≈ 41.8 gives 41.
        assertTrue(out.contains("§eShops §7(1/2 rented, 50%)\n  §bCurrent: §e41 karma/week §7(floor: 10, ceiling: 100)"), out);
        assertTrue(out.contains("[console] ✓ Set price exponent for market 'Shops' to 1.00."), out);
        assertTrue(out.contains("[console] ✓ Set floor price for market 'Shops' to 20 karma/week."), out);
        assertTrue(out.contains("[console] ✓ Set ceiling price for market 'Shops' to 200 karma/week."), out);
        // A floor of 500 above the ceiling of 200 is refused, and the floor stays at 20.
        assertTrue(out.contains("[console] ✗ Failed to update market 'Shops'. Market may not exist or price may be invalid."), out);
        assertTrue(out.contains("§bFloor Price: §e20 karma/week"), out);
        // With exponent 1.0, the same formula gives 20 + 180 × 0.5 = 110.
        assertTrue(out.contains("§bCurrent Price: §e110 karma/week\n§bOccupancy: §e50.0% §7(1 / 2 rented)"), out);
        assertTrue(out.contains("  §7• §eShops #1 §a(rented)"), out);
        assertTrue(out.contains("[console] ✓ Deleted market 'Shops'."), out);
        assertTrue(out.contains("[console] No markets configured."), out);
        assertTrue(out.contains("[console] ✗ Market 'Shops' not found."), out);

        // Regions tagged rentable:<market> by command join the market (and leave it with the tag).
        out = server.run("/rent market create Stalls 10 100", "/rent market info Stalls",
                "/region new stallA 200 60 0 210 70 10", "/region new stallB 220 60 0 230 70 10",
                "/region edit stallA tag add \"rentable:Stalls\"", "/region edit stallB tag add \"rentable:Stalls\"",
                "/rent market info Stalls", "@tp alice 205 64 5", "@ticks 5", "@as alice rent", "@tp alice 225 64 5", "@ticks 5",
                "/region edit stallB tag remove \"rentable:Stalls\"", "/rent market info Stalls");
        // A new market starts with no regions and tells the admin how to add them by tag.
        assertTrue(out.contains("§7Use §b/region edit <name> tag add \"rentable:Stalls\"§7 to add regions."), out);
        assertTrue(out.contains("§bOccupancy: §e0.0% §7(0 / 2 rented)\n\n§bRegions (2):"), out);
        assertTrue(out.contains("[alice] Successfully rented region 'stallA' for 1 week (cost: 10 karma)."), out);
        // After stallA is rented, stallB's quote at 50% occupancy matches the 41 seen for Shops,
        // which had the same floor, ceiling and default exponent.
        assertTrue(out.contains("[alice actionbar] §aAvailable: §e41 karma/week §7(Stalls: 50% occupied)"), out);
        // Removing stallB's tag takes it out of the market, leaving one rented region out of one.
        assertTrue(out.contains("§bOccupancy: §e100.0% §7(1 / 1 rented)"), out);
        server.stop();
    }

    /** A later start with another world (same process) does not keep the earlier world's rentals. */
    @Test
    void rentalsDoNotCarryOverToAnotherWorld() throws Exception {
        // The two runs use sibling directories, so bob's world has no record of alice's rental of
        // a plot with the same name.
        TestServer server = TestServer.start(runDir.resolve("a"));
        String out = server.run("@join alice", "/region new plot 40 60 0 50 70 10", "/region edit plot tag add \"rentable:50\"",
                "karma set alice 100", "@tp alice 45 64 5", "@ticks 5", "@as alice rent");
        assertTrue(out.contains("[alice] Successfully rented region 'plot' for 1 week (cost: 50 karma)."), out);
        server.stop();
        server = TestServer.start(runDir.resolve("b"));
        out = server.run("@join bob", "/region new plot 40 60 0 50 70 10", "/region edit plot tag add \"rentable:50\"",
                "@tp bob 45 64 5", "@ticks 5");
        assertTrue(out.contains("[bob actionbar] §aAvailable for rent: §e50 karma/week §7(/rent)"), out);
        server.stop();
    }

    /** A removed region leaves its market, and a deleted market's regions stay gone after a restart. */
    @Test
    void marketMembershipFollowsRegionAndMarketDeletion() throws Exception {
        TestServer server = TestServer.start(runDir);
        // Shops #2 is removed before the info query, so the market lists only Shops #1; the market
        // is then deleted.
        String out = server.run("/rent market create Shops 10 100", "/region new Shops 100 60 0 110 70 10",
                "/region new Shops 120 60 0 130 70 10", "/region remove \"Shops #2\"", "/rent market info Shops",
                "/rent market delete Shops");
        assertTrue(out.contains("§bOccupancy: §e0.0% §7(0 / 1 rented)\n\n§bRegions (1):\n  §7• §eShops #1 §7(available)"), out);
        server.stop();
        server = TestServer.start(runDir);
        out = server.run("/rent market create Shops 10 100", "/rent market info Shops");
        // The market recreated after the restart has no members, so membership from the deleted
        // market was not kept.
        assertTrue(out.contains("§7No regions in this market yet."), out);
        server.stop();
    }
}
