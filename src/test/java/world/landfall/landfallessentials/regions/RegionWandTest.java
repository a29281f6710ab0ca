/*
 * Exercises the region wand, driven by scripted hits, uses, sneaking and chat, and the outline
 * packets that reach the loopback client. The wand test takes one selection through creating a
 * region named after a market, adding a cuboid, copying and pasting properties, and deleting first
 * a cuboid and then a whole region. The visualization test reads what the client handler stored,
 * by reflection, and compares it with the regions the server made.
 */
package world.landfall.landfallessentials.regions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;

import world.landfall.landfallessentials.TestServer;
import world.landfall.landfallessentials.regions.packets.RegionVisualizationClientHandler;
import world.landfall.landfallessentials.regions.packets.RegionVisualizationPacket;

class RegionWandTest {
    @TempDir
    Path runDir;

    /** Wand give/mode/clear, corners, new region named in chat (market name), new cuboid, copy/paste, delete. */
    @Test
    void wandCreatesEditsCopiesAndDeletesRegions() throws Exception {
        TestServer server = TestServer.start(runDir);
        // The hit and use set corners 200,64,200 and 205,70,205, whose inclusive box is 6×7×6 =
        // 252 blocks. Typing Shops in chat matches the existing market, so the region becomes
        // 'Shops #1' in that market. The cuboid 210..212 is then added while alice stands inside
        // Shops #1 at 202, 64, 202.
        String out = server.run("@join alice", "@op alice 2", "/rent market create Shops 10 100",
                "/region new plain 300 60 300 310 70 310", "@as alice region visualize wand give",
                "@as alice region visualize wand mode newregion", "@hit alice 200 64 200", "@use alice 205 70 205",
                "@chat alice Shops", "@as alice region visualize wand mode newcuboid", "@tp alice 202 64 202",
                "@hit alice 210 64 210", "@use alice 212 66 212", "@sneak alice on", "@useitem alice", "@useitem alice",
                "@sneak alice off", "@hit alice 202 64 202", "@tp alice 305 64 305", "@use alice 311 64 305",
                "/region edit plain tag list", "@as alice region visualize wand mode delete", "@hit alice 211 65 211",
                "@sneak alice on", "@hit alice 203 64 203", "@hit alice 5 64 5", "@as alice region visualize wand clear",
                "/region list all");
        assertTrue(out.contains("[alice] ✓ Gave region wand to alice"), out);
        assertTrue(out.contains("[alice] ✓ Set wand mode to New Region"), out);
        assertTrue(out.contains("[alice <- landfallessentials:wand_selection]\n[alice actionbar] ✓ First corner set at 200, 64, 200"), out);
        assertTrue(out.contains("[alice actionbar] ✓ Selection complete: 252 blocks\n[alice] Enter region name in chat:"), out);
        assertTrue(out.contains("[alice] ✓ Created new region 'Shops #1' (market: Shops)"), out);
        // The chat line typed as the region name is cancelled, so it does not go out as ordinary
        // chat.
        assertTrue(out.contains("[console] Chat from alice cancelled"), out);
        assertTrue(out.contains("[alice] ✓ Added cuboid #2 to region Shops #1"), out);
        assertTrue(out.contains("[alice actionbar] ◆ Wand Mode: Copy/Paste - Copy and paste region properties"), out);
        // Sneaking with two item uses switches the wand to copy/paste. The hit on Shops #1 then
        // copies its market tag rentable:Shops, which the paste puts on plain.
        assertTrue(out.contains("[alice] ✓ Copied properties from region 'Shops #1'\n[alice]   Tags: rentable:Shops"), out);
        assertTrue(out.contains("[alice] ✓ Applied properties to region 'plain' from 'Shops #1'"), out);
        assertTrue(out.contains("[console] §bTags for region '§eplain§b' (§e1§b): §erentable:Shops"), out);
        // In delete mode a plain hit at 211,65,211, inside cuboid #2, removes only that cuboid.
        // The sneaking hit removes the whole region, and the hit at 5,64,5 finds none.
        assertTrue(out.contains("[alice] ✓ Deleted cuboid #2 from region 'Shops #1' (1 remaining)"), out);
        assertTrue(out.contains("[alice] ✓ Deleted region 'Shops #1'"), out);
        assertTrue(out.contains("[alice actionbar] ✗ No region found at this location"), out);
        assertTrue(out.contains("[alice] ✓ Cleared wand selection"), out);
        assertTrue(out.contains("[console] §bAll regions (§e1§b): §eplain"), out);
        server.stop();
    }

    /** /region visualize toggle and /rent visualize send outlines that the loopback client keeps. */
    @Test
    void visualizationPacketsReachTheClient() throws Exception {
        TestServer server = TestServer.start(runDir);
        String out = server.run("@join alice", "@op alice 2", "/region new spawn 0 60 0 20 80 20",
                "@as alice region visualize toggle");
        assertTrue(out.contains("[alice <- landfallessentials:region_visualization]\n[alice] §aRegion visualization enabled."), out);
        assertTrue(out.contains("[alice] ✓ Region visualization enabled"), out);
        // After the toggle the client holds exactly one outline: spawn, with the corners it was
        // created with.
        assertEquals(List.of(new RegionVisualizationPacket.RegionData("spawn", "minecraft:overworld", List.of(
                new RegionVisualizationPacket.CuboidData(new BlockPos(0, 60, 0), new BlockPos(20, 80, 20), 0x400080FF)))),
                clientRegions());
        // Toggling off, then running /rent visualize inside the rentable plot, replaces the
        // client's list, whose first entry is then plot.
        out = server.run("/region new plot 100 60 100 110 70 110", "/region edit plot tag add \"rentable:50\"", "@ticks 20",
                "@as alice region visualize toggle", "@tp alice 105 64 105", "@ticks 5", "@as alice rent visualize");
        assertTrue(out.contains("[alice] §cRegion visualization disabled."), out);
        assertTrue(out.contains("[alice actionbar] §bVisualizing rentable region: §fplot §a(Available - 50 karma/week)"), out);
        assertTrue(out.contains("[alice] §aRentable region visualization enabled."), out);
        assertEquals("plot", clientRegions().get(0).name());
        server.stop();
    }

    /** The outlines the loopback client's handler holds. */
    @SuppressWarnings("unchecked")
    private static List<RegionVisualizationPacket.RegionData> clientRegions() throws Exception {
        // The field is static, so it is read with a null instance; setAccessible lifts the private
        // access check.
        Field regions = RegionVisualizationClientHandler.class.getDeclaredField("regions");
        regions.setAccessible(true);
        return (List<RegionVisualizationPacket.RegionData>) regions.get(null);
    }
}
