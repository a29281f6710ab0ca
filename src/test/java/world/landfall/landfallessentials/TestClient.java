package world.landfall.landfallessentials;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

/**
 * Boots the mod exactly as the client start does (net.minecraft.client.main.Main.start) and runs
 * console lines on it, returning what the host printed meanwhile. One client start per JVM.
 */
public final class TestClient {
    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();

    static {
        PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                synchronized (PRINTED) {
                    PRINTED.write(b, off, len);
                }
            }
        }, true, StandardCharsets.UTF_8));
    }

    private final Main main;
    /** What the start printed: the registered renderers and colours, then the first screen. */
    public final String started;

    private TestClient(Main main, String started) {
        this.main = main;
        this.started = started;
    }

    public static TestClient start(Path runDir) {
        int from = PRINTED.size();
        Main main = Main.start(runDir);
        return new TestClient(main, printedSince(from));
    }

    /** Runs the console lines in order and returns everything printed while they ran. */
    public String run(String... lines) {
        int from = PRINTED.size();
        for (String line : lines) {
            main.run(line);
        }
        return printedSince(from);
    }

    private static String printedSince(int from) {
        synchronized (PRINTED) {
            byte[] bytes = PRINTED.toByteArray();
            return new String(bytes, from, bytes.length - from, StandardCharsets.UTF_8);
        }
    }
}
