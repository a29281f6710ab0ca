/*
 * Checks client approval end to end: a joining client's reported mods are flagged as unclassified,
 * approved or banned through the very commands behind the clickable buttons in the management
 * listings, ban patterns are added, tested and removed, and all of it is still there after a
 * restart. Some answers are computed off the server thread, so the test polls for a marker line
 * with runUntil before asserting. The button commands are taken from the listing text with a
 * regex, so the test does not need to know the arguments the server puts in them.
 */
package world.landfall.landfallessentials.moderation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


import world.landfall.landfallessentials.TestServer;

class ModerationTest {
    @TempDir
    Path runDir;

    /** The command behind each [✓] (approve) or [✗] (ban) button printed in a management listing. */
    private static List<String> buttons(String listing, String action) {
        // Each click event in the listing holds the "/clientapproval <action> <kind> <id>"
        // command, and group 1 keeps that command without the run_command prefix.
        Matcher m = Pattern.compile("run_command (/clientapproval " + action + " \\S+ \\S+)").matcher(listing);
        return m.results().map(r -> r.group(1)).toList();
    }

    /** Runs the lines, then lets time pass until the answers computed off the server thread have arrived. */
    private static String runUntil(TestServer server, String expected, String... lines) {
        String out = server.run(lines);
        // Up to 100 extra runs of 0.05 s each, about 5 s in total, before giving up and returning
        // what has arrived so far.
        for (int i = 0; i < 100 && !out.contains(expected); i++) {
            out += server.run("@wait 0.05");
        }
        return out;
    }

    /** Flagged at login, approved and banned by the buttons' commands, patterns, history, all kept over a restart. */
    @Test
    void clientApprovalFlagsApprovesBansAndKeepsItAllAcrossARestart() throws Exception {
        // Set before the server starts, so alice's client is reported with the single mod jei, as
        // the listing checks below expect.
        System.setProperty("landfall.clientMods", "jei");
        TestServer server = TestServer.start(runDir);
        server.run("@join alice");
        // The footer line that points to /clients manage marks that the whole overview has
        // arrived.
        String out = runUntil(server, "§7Use §e/clients manage", "clients");
        assertTrue(out.contains("[console] §e[UNCLASSIFIED] §ealice"), out);
        assertTrue(out.contains("§e- jei (jei)"), out);

        String mods = server.run("clients manage mods");
        assertTrue(mods.contains("[console] §e[UNCLASSIFIED] §fjei §7(jei) §a[✓] §c[✗]"), mods);
        String packs = server.run("clients manage resourcepacks");
        List<String> approvals = new ArrayList<>(buttons(mods, "approve"));
        approvals.addAll(buttons(packs, "approve"));
        // Approving every mod and resource pack button at once clears alice's classification, so
        // she shows as OK afterwards.
        out = server.run(approvals.toArray(String[]::new));
        assertTrue(out.contains("[console] §aApproved mod: §fjei"), out);
        out = runUntil(server, "§7Use §e/clients manage", "clients");
        assertTrue(out.contains("[console] §a[OK] §aalice"), out);

        // Picks, out of the ban buttons in the mods listing, the one whose command ends with the
        // token for jei's entry.
        String ban = buttons(mods, "ban").stream().filter(c -> c.endsWith(" amVp")).findFirst().orElseThrow();
        out = runUntil(server, "§7Use §e/clients manage", ban, "clients");
        assertTrue(out.contains("[console] §cBanned mod: §fjei"), out);
        assertTrue(out.contains("[console] §c[BANNED] §calice"), out);

        // A pattern that only matches "jei" is added with the reason "no jei", listed, and tested
        // against "jei".
        out = server.run("clients patterns add \"^jei$\" no jei", "clients patterns", "clients patterns test \"^jei$\" jei",
                "clients full alice");
        assertTrue(out.contains("[console] §aAdded ban pattern #1: no jei"), out);
        assertTrue(out.contains("[console]   §e#1 §7- §f^jei$ §7- no jei"), out);
        assertTrue(out.contains("[console] §aMatch found!"), out);
        assertTrue(out.contains("[console] §6--- Client Overview for alice ---"), out);
        assertTrue(out.contains("[console] §7- Total Mods: §a"), out);

        server.stop();
        // The same run directory is reused, so the second server must load the bans, patterns and
        // history saved by the first.
        server = TestServer.start(runDir);
        out = runUntil(server, "§6§l--- Client History", "clients manage mods", "clients patterns", "clients history alice");
        out += runUntil(server, "§6§l--- Sightings", "clients seen jei");
        // An unbalanced "[" must be refused as an invalid regex, and approving an unknown mod id
        // must report that it is not found.
        out += server.run("clients patterns remove 1", "clients patterns", "clients patterns add \"[\" broken",
                "clientapproval approve mod nosuchmod", "clientapproval approve mod jei");
        assertTrue(out.contains("[console] §c[BANNED] §fjei §7(jei) §a[✓] §c[✗]"), out);
        // Create shows as approved in the listing even though this test never approved it.
        assertTrue(out.contains("[console] §a[APPROVED] §fCreate §7(create)"), out);
        assertTrue(out.contains("[console]   §e#1 §7- §f^jei$ §7- no jei"), out);
        assertTrue(out.contains(" item(s) seen (banned items listed first)"), out);
        assertTrue(out.contains("[console] §c[BANNED] §fjei §7(jei) §8[mod]"), out);
        assertTrue(out.contains("[console] §c[BANNED] §falice §7- jei §7(jei) §8[mod]"), out);
        assertTrue(out.contains("[console] §aRemoved ban pattern #1"), out);
        assertTrue(out.contains("[console] §7Total patterns: 0"), out);
        assertTrue(out.contains("§cInvalid regex pattern: ["), out);
        assertTrue(out.contains("§cMod not found: nosuchmod"), out);
        assertTrue(out.contains("[console] §aApproved mod: §fjei"), out);
        server.stop();
    }
}
