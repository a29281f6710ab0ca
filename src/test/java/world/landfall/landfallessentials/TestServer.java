package world.landfall.landfallessentials;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.Main;

/**
 * Boots the mod exactly as the server start does (net.minecraft.server.Main.start) and runs console
 * lines on it, returning what the host printed meanwhile.
 */
public final class TestServer {
    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();

    static {
        PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                synchronized (PRINTED) {
                    PRINTED.write(b);
                }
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

    public final Main main;

    private TestServer(Main main) {
        this.main = main;
    }

    /**
     * Starts a server in runDir; configLines are written to the mod's config file first.
     */
    public static TestServer start(Path runDir, String... configLines) throws IOException {
        if (configLines.length > 0) {
            Path config = runDir.resolve("config/landfallessentials-common.toml");
            Files.createDirectories(config.getParent());
            Files.writeString(config, String.join("\n", configLines) + "\n");
        }
        return new TestServer(Main.start(runDir));
    }

    /**
     * Runs the console lines in order and returns everything printed while they ran.
     */
    public String run(String... lines) {
        int from = printedMark();
        for (String line : lines) {
            main.run(line);
        }
        return printedSince(from);
    }

    /**
     * Where the printed output stands now; TestClient captures through these too.
     */
    static int printedMark() {
        synchronized (PRINTED) {
            return PRINTED.size();
        }
    }

    static String printedSince(int from) {
        synchronized (PRINTED) {
            byte[] bytes = PRINTED.toByteArray();
            return new String(bytes, from, bytes.length - from, StandardCharsets.UTF_8);
        }
    }

    public void stop() {
        main.stop();
        // Client approvals are written on their own thread: let the queued writes end before the run folder goes.
        try {
            world.landfall.landfallessentials.moderation.approval.ClientApprovalSystem.getDatabaseExecutor().submit(() -> { }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
