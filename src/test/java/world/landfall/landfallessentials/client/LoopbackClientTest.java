package world.landfall.landfallessentials.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import world.landfall.landfallessentials.TestServer;
import world.landfall.landfallessentials.moderation.ModListPacket;
import world.landfall.landfallessentials.moderation.ModerationManager;
import world.landfall.landfallessentials.regions.packets.RegionVisualizationClientHandler;
import world.landfall.landfallessentials.regions.packets.WandSelectionClientHandler;
import world.landfall.landfallessentials.regions.packets.WandSelectionPacket;

/** The loopback client of a player on the server start: what the client side of the mod does with the server's packets. */
class LoopbackClientTest {
    @TempDir
    Path runDir;

    /** What a client-side handler keeps for its renderer (it has no other reader on a server start). */
    private static Object kept(Class<?> handler, String field) throws ReflectiveOperationException {
        Field f = handler.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Region outlines and the wand selection reach the client handlers that draw them. */
    @Test
    void regionOutlinesAndWandSelectionAreStoredByTheClient() throws Exception {
        TestServer server = TestServer.start(runDir);
        // What the outlines hold is RegionWandTest's; here the client's two stores are filled and cleared.
        server.run("@join alice", "@op alice 2", "region new plaza 0 60 0 10 70 10", "@as alice region visualize toggle");
        String out = server.run("@as alice region visualize wand give", "@hit alice 20 64 20", "@use alice 24 66 24");
        assertTrue(out.contains("[alice <- landfallessentials:wand_selection]"), out);
        assertEquals(new WandSelectionPacket(true, 0x0080FF, new BlockPos(20, 64, 20), new BlockPos(24, 66, 24)),
                kept(WandSelectionClientHandler.class, "selection"));
        out = server.run("@as alice region visualize toggle", "@as alice region visualize wand clear", "@ticks 20");
        assertTrue(((List<?>) kept(RegionVisualizationClientHandler.class, "regions")).isEmpty(), out);
        assertNull(kept(WandSelectionClientHandler.class, "selection"), out);
        server.stop();
    }

    /** Asked at login, the client answers with its mods (the stand-in's extra one too) and resource packs. */
    @Test
    void clientAnswersTheModListRequest() throws Exception {
        System.setProperty("landfall.clientMods", "jei");
        TestServer server = TestServer.start(runDir);
        String out = server.run("@join alice");
        assertTrue(out.contains("[alice <- landfallessentials:mod_list_request]"), out);
        UUID alice = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName("alice").getUUID();
        ModerationManager.PlayerModData data = ModerationManager.getPlayerModData(alice);
        assertTrue(data.getMods().contains(new ModListPacket.ModInfo("jei", "jei", "1.0.0", "")), data.getMods().toString());
        assertTrue(data.getMods().stream().anyMatch(m -> m.modId().equals("landfallessentials")), data.getMods().toString());
        assertEquals(List.of("vanilla"), data.getResourcePacks().stream().map(ModListPacket.ResourcePackInfo::id).toList());
        server.stop();
    }
}
