// Stand-in for Minecraft's Util: only the members this mod calls.
package net.minecraft;

public final class Util {
    private Util() {}

    public static OS getPlatform() { return OS.HOST; }

    /** The host's platform: opening a link is printed, not done. */
    public enum OS {
        HOST;

        public void openUri(String uri) {
            System.out.println("[open uri] " + uri);
        }
    }
}
