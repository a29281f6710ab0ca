/*
 * Starts a fresh TestServer in a per-test temporary directory, drives it with scripted "@" lines,
 * and checks the text it echoes back for the mod's foods, books, conduits, blocks and thrown
 * hammer. Each test starts and stops its own server, so no game state carries from one test to the
 * next. Output is matched by substring, colour codes included. Some checks read live game objects
 * through ServerLifecycleHooks, which only works while the server that test started is running.
 */
package world.landfall.landfallessentials.content;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import world.landfall.landfallessentials.TestServer;
import world.landfall.landfallessentials.entity.ThrownSnowbreakerEntity;

class ContentTest {
    @TempDir
    Path runDir;

    /**
     * Looks a joined player up by name on whatever server is running now, so call it only between
     * start and stop.
     */
    private static ServerPlayer player(String name) {
        return ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName(name);
    }

    /** A food feeds a hungry player, a verdancyx gives its three effects, tooltips carry the lore. */
    @Test
    void foodsFeedAndGiveTheirEffectsAndTooltipsShowLore() throws Exception {
        // The run directory is the JUnit temporary directory, so each test starts on an empty
        // world and config.
        TestServer server = TestServer.start(runDir);
        server.run("@join alice", "@give alice landfallessentials:verdancyx");
        // The tooltip is built for the item just given, which lands in the main hand, and each
        // line is flattened to a plain string so it can be compared as text.
        List<String> tooltip = player("alice").getMainHandItem()
                .getTooltipLines(Item.TooltipContext.EMPTY, player("alice"), TooltipFlag.NORMAL)
                .stream().map(line -> line.getString()).toList();
        assertTrue(tooltip.contains("§2The paper shimmers with a faint emerald glow."), tooltip.toString());

        // A single use of the verdancyx must leave all three effects, each at 3000 ticks, in one
        // state line.
        String out = server.run("@useitem alice", "@state alice");
        assertTrue(out.contains("[alice state] effects: minecraft:regeneration x1, 3000 ticks; "
                + "minecraft:night_vision x1, 3000 ticks; minecraft:slow_falling x1, 3000 ticks"), out);

        // Food is lowered to 10 first, because a player who is not hungry may not be able to eat.
        player("alice").getFoodData().setFoodLevel(10);
        out = server.run("@give alice landfallessentials:cotswold", "@useitem alice", "@state alice", "@inv alice");
        // Food 14 means the cotswold restored 4 points from the level of 10 set above.
        assertTrue(out.contains("[alice state] health 20.0/20.0, food 14, saturation 9.8"), out);
        // Only the inventory part of the output is searched, because the given and used lines
        // earlier in the output also mention cotswold; its absence there shows the single item was
        // eaten.
        assertFalse(out.substring(out.indexOf("[alice inv]")).contains("cotswold"), out);
        server.stop();
    }

    /** Using the noble blood book turns it into the written farewell book. */
    @Test
    void nobleBloodBookBecomesAWrittenBook() throws Exception {
        TestServer server = TestServer.start(runDir);
        String out = server.run("@join alice", "@give alice landfallessentials:noble_blood_book", "@useitem alice", "@inv alice");
        // Slot 0 now holds a written book rather than the noble blood book, with its title, author
        // and the start of its first page.
        assertTrue(out.contains("[alice inv] 0: 1 written_book {minecraft:written_book_content={title=Goodbye..., "
                + "author=The L530 Server, generation=0, resolved=1, pages=[{text=To my dear players"), out);
        server.stop();
    }

    /** A carried conduit gives its passive effect, its ability once per cooldown; dropped, it outlasts explosions. */
    @Test
    void conduitsGiveEffectsHaveACooldownAndSurviveExplosions() throws Exception {
        TestServer server = TestServer.start(runDir);
        // One tick lets the carried conduit apply its passive effect, and the two uses back to
        // back test the cooldown.
        String out = server.run("@join bob", "@give bob landfallessentials:continuum_conduit", "@ticks 1", "@state bob",
                "@useitem bob", "@useitem bob");
        assertTrue(out.contains("[bob state] effects: minecraft:regeneration x1, 60 ticks"), out);
        // The first use succeeds and the second, still inside the cooldown, passes without acting.
        assertTrue(out.contains("[console] bob used 1 continuum_conduit: SUCCESS"), out);
        assertTrue(out.contains("[console] bob used 1 continuum_conduit: PASS"), out);

        // A plain dropped item next to it shows that the explosion does destroy what it may.
        out = server.run("@drop bob", "@give bob landfallessentials:cotswold", "@drop bob", "@tp bob 50 64 0",
                "@explode 0 64 0 3", "@explode 0 64 0 3");
        // Bob is moved 50 blocks away so only the two dropped items are inside the radius-3 blast,
        // and the first explosion reaches both of them.
        assertTrue(out.contains(" blocks, 2 entities"), out);
        // The second blast finds only 1 entity: the cotswold item was destroyed by the first one
        // and the conduit survived it.
        assertTrue(out.contains("radius 3.0: 0 blocks, 1 entities"), out);
        server.stop();
    }

    /** Asphalt speeds up who stands on it, a shonk heals within 5 blocks, the spookiest rock makes sounds. */
    @Test
    void asphaltShonkAndSpookiestRockWork() throws Exception {
        TestServer server = TestServer.start(runDir);
        // Carol stays at spawn on top of the asphalt with the shonk 3 blocks away; dan at x 9 is 6
        // blocks from the shonk, just outside its 5-block reach.
        server.run("@join carol", "@join dan", "@tp dan 9 64 0", "@setblock 0 63 0 landfallessentials:asphalt",
                "@setblock 3 64 0 landfallessentials:shonk_blue", "@setblock 20 64 20 landfallessentials:spookiest_rock");
        String out = server.run("@ticks 19", "@state carol");
        // The asphalt modifier adds half of the 0.1 base speed: 0.1 + 0.1 × 0.5 = 0.15, printed
        // with its floating-point error.
        assertTrue(out.contains("[carol state] attribute minecraft:generic.movement_speed = 0.15000000000000002 "
                + "(modifiers: landfallessentials:asphalt_speed_boost 0.5 ADD_MULTIPLIED_BASE)"), out);
        // After 19 ticks the shonk has not healed anyone yet.
        assertTrue(out.contains("[carol state] effects: none"), out);
        out = server.run("@ticks 1", "@state carol", "@state dan");
        // The heal lands on the 20th tick, so carol now has regeneration.
        assertTrue(out.contains("[carol state] effects: minecraft:regeneration x1, 99 ticks"), out);
        assertTrue(out.contains("[dan state] effects: none"), out);
        // The newline right after 0.1 shows dan has no modifier list, since he is off the asphalt.
        assertTrue(out.contains("[dan state] attribute minecraft:generic.movement_speed = 0.1\n"), out);

        // The rock waits two to five minutes between sounds.
        out = server.run("@ticks 6000");
        assertTrue(out.contains("[sound] minecraft:ambient.cave (BLOCKS) at 20.0, 64.0, 20.0"), out);
        server.stop();
    }

    /** The throw request makes the held hammer fly, hit a mob in its path and come back worn. */
    @Test
    void snowbreakerIsThrownHitsAMobAndComesBack() throws Exception {
        TestServer server = TestServer.start(runDir);
        // The zombie stands 5 blocks along z from spawn, in the hammer's path, and the throw is
        // triggered by sending the mod's network payload, not by a use action.
        String out = server.run("@join dave", "@give dave landfallessentials:snowbreaker_new",
                "@spawn minecraft:zombie 0 64 5", "@send dave landfallessentials:throw_snowbreaker", "@inv dave");
        assertTrue(out.contains("[sound] minecraft:item.trident.throw"), out);
        // The hammer has left the inventory while it is in flight.
        assertFalse(out.substring(out.indexOf("[dave inv]")).contains("snowbreaker_new"), out);

        // 120 ticks gives the hammer time to reach the zombie, strike it and return to the player.
        out = server.run("@ticks 120", "@inv dave");
        assertTrue(out.contains("[sound] minecraft:entity.player.attack.strong (PLAYERS) at 0.5, 64.5, 5.5"), out);
        // The returned hammer now carries a damage value, so the hit wore it down.
        assertTrue(out.contains("[dave inv] 0: 1 snowbreaker_new {minecraft:damage="), out);
        Monster zombie = (Monster) ServerLifecycleHooks.getCurrentServer().overworld().getAllEntities().stream()
                .filter(e -> e instanceof Monster).findFirst().orElseThrow();
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "zombie health " + zombie.getHealth());

        server.run("@spawn minecraft:zombie 0 64 5", "@give dave landfallessentials:snowbreaker_new");
        ItemStack held = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName("dave").getMainHandItem();
        // With damage one short of the maximum, the next hit uses up the last point of durability.
        held.setDamageValue(held.getMaxDamage() - 1);
        server.run("@send dave landfallessentials:throw_snowbreaker", "@ticks 2");
        ThrownSnowbreakerEntity hammer = (ThrownSnowbreakerEntity) ServerLifecycleHooks.getCurrentServer().overworld()
                .getAllEntities().stream().filter(e -> e instanceof ThrownSnowbreakerEntity).findFirst().orElseThrow();
        // After the hit the thrown entity's stack is empty, so the hammer broke instead of coming
        // back.
        assertTrue(hammer.getHammerStack().isEmpty(), "broken on its hit");
        // Saving the entity with an empty hammer stack must not throw, or the test fails here.
        hammer.addAdditionalSaveData(new CompoundTag());
        server.stop();
    }
}
