/*
 * Lists the five conduit kinds, each paired with a stone colour and a glint colour held as
 * java.awt.Color values. Every colour has alpha 204 of 255, about 80 percent opacity, so both are
 * translucent.
 */
package world.landfall.landfallessentials.item.custom;

import java.awt.Color;

public enum ConduitType {
    CONTINUUM(new Color(0, 255, 0, 204), new Color(144, 238, 144, 204)), // Green
    DOMINION(new Color(255, 0, 0, 204), new Color(255, 69, 0, 204)), // Red
    REVELATION(new Color(0, 100, 255, 204), new Color(0, 191, 255, 204)), // Blue
    ENTROPY(new Color(255, 255, 0, 204), new Color(255, 215, 0, 204)), // Golden
    SILENCE(new Color(192, 192, 192, 204), new Color(220, 220, 220, 204)); // Silver

    private final Color stoneColor;
    private final Color glintColor;

    ConduitType(Color stoneColor, Color glintColor) {
        this.stoneColor = stoneColor;
        this.glintColor = glintColor;
    }

    public Color getStoneColor() {
        return stoneColor;
    }

    public Color getGlintColor() {
        return glintColor;
    }
}
