package world.landfall.landfallessentials;

import java.nio.file.Path;

import net.minecraft.client.main.Main;

/**
 * Boots the mod exactly as the client start does (net.minecraft.client.main.Main.start) and runs
 * console lines on it, returning what the host printed meanwhile (captured by TestServer). One
 * client start per JVM.
 */
public final class TestClient {
    private final Main main;
    /** What the start printed: the registered renderers and colours, then the first screen. */
    public final String started;

    private TestClient(Main main, String started) {
        this.main = main;
        this.started = started;
    }

    public static TestClient start(Path runDir) {
        int from = TestServer.printedMark();
        Main main = Main.start(runDir);
        return new TestClient(main, TestServer.printedSince(from));
    }

    /** Runs the console lines in order and returns everything printed while they ran. */
    public String run(String... lines) {
        int from = TestServer.printedMark();
        for (String line : lines) {
            main.run(line);
        }
        return TestServer.printedSince(from);
    }
}
