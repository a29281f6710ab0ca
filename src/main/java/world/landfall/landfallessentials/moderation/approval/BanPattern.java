package world.landfall.landfallessentials.moderation.approval;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Represents a ban pattern with compiled regex.
 */
public class BanPattern {
    private final int id;
    private final String patternString;
    private final Pattern compiledPattern;
    private final String description;
    private final long created;

    /**
     * Create a new ban pattern.
     *
     * @param id Database ID
     * @param patternString Regex pattern string
     * @param description Human-readable description
     * @param created Creation timestamp
     */
    public BanPattern(int id, String patternString, String description, long created) {
        this.id = id;
        this.patternString = patternString;
        this.description = description;
        this.created = created;
        // Compile with CASE_INSENSITIVE for case-insensitive matching
        this.compiledPattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);
    }

    public int getId() {
        return id;
    }

    public String getPatternString() {
        return patternString;
    }

    public Pattern getCompiledPattern() {
        return compiledPattern;
    }

    public String getDescription() {
        return description;
    }

    public long getCreated() {
        return created;
    }

    /**
     * Check if this pattern matches the given text.
     *
     * @param text The text to check (null-safe)
     * @return true if the pattern matches, false otherwise
     */
    public boolean matches(String text) {
        // find() matches anywhere in the text, so an unanchored pattern like "xray" also hits
        // "BetterXRayMod" because of the case flag. Null text never matches.
        return text != null && compiledPattern.matcher(text).find();
    }

    /**
     * Validate a regex pattern.
     *
     * @param patternString The pattern string to validate
     * @return true if valid regex, false otherwise
     */
    public static boolean isValidPattern(String patternString) {
        try {
            // Compiled without flags only to check syntax, since the case flag does not change
            // which strings are valid. A null string throws rather than returning false.
            Pattern.compile(patternString);
            return true;
        } catch (PatternSyntaxException e) {
            return false;
        }
    }
}
