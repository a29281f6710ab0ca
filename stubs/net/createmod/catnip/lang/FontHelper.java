// Stand-in for Catnip's FontHelper: only the members this mod calls.
package net.createmod.catnip.lang;

public class FontHelper {
    public static class Palette {
        public static final Palette STANDARD_CREATE = new Palette();
    }
}
