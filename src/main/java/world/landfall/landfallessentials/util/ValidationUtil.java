package world.landfall.landfallessentials.util;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for input validation and sanitization.
 */
public class ValidationUtil {
    /**
     * Validation failures are logged at debug level only and never thrown.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationUtil.class);
    
    // Maximum allowed lengths
    public static final int MAX_REGION_NAME_LENGTH = 32;
    public static final int MAX_TAG_LENGTH = 64;
    public static final int MAX_MESSAGE_LENGTH = 256;
    public static final int MAX_SOUND_ID_LENGTH = 128;
    public static final int MAX_PERMISSION_LENGTH = 128;
    
    // Pattern for valid region names (alphanumeric, underscore, hyphen)
    private static final Pattern REGION_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");
    
    // Pattern for valid tags (alphanumeric, colon, underscore, hyphen)
    private static final Pattern TAG_PATTERN = Pattern.compile("^[a-zA-Z0-9_:-]+$");
    
    // Pattern for valid permission nodes (alphanumeric, dot, underscore, hyphen)
    private static final Pattern PERMISSION_PATTERN = Pattern.compile("^[a-zA-Z0-9._-]+$");
    
    // Pattern for valid UUID format
    private static final Pattern UUID_PATTERN = Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    
    /**
     * Validates a region name.
     * @param name the region name to validate
     * @return true if valid, false otherwise
     */
    public static boolean isValidRegionName(String name) {
        if (name == null || name.isEmpty()) {
            LOGGER.debug("Region name validation failed: null or empty");
            return false;
        }
        
        // Length is checked before the regex, so overlong input never reaches the matcher.
        if (name.length() > MAX_REGION_NAME_LENGTH) {
            LOGGER.debug("Region name validation failed: too long ({})", name.length());
            return false;
        }
        
        // ASCII letters, digits, underscore and hyphen only. For example, "north-gate_2" passes,
        // while "north gate" and "north.gate" fail.
        if (!REGION_NAME_PATTERN.matcher(name).matches()) {
            LOGGER.debug("Region name validation failed: invalid characters in '{}'", name);
            return false;
        }
        
        // Reserved names
        if (isReservedName(name)) {
            LOGGER.debug("Region name validation failed: reserved name '{}'", name);
            return false;
        }
        
        return true;
    }
    
    /**
     * Validates a region tag.
     * @param tag the tag to validate
     * @return true if valid, false otherwise
     */
    public static boolean isValidTag(String tag) {
        if (tag == null || tag.isEmpty()) {
            return false;
        }
        
        if (tag.length() > MAX_TAG_LENGTH) {
            LOGGER.debug("Tag validation failed: too long ({})", tag.length());
            return false;
        }
        
        // The colon is allowed so namespaced tags like "mymod:forest" pass. Dots and spaces do
        // not.
        return TAG_PATTERN.matcher(tag).matches();
    }
    
    /**
     * Validates a permission node.
     * @param permission the permission node to validate
     * @return true if valid, false otherwise
     */
    public static boolean isValidPermission(String permission) {
        if (permission == null || permission.isEmpty()) {
            return false;
        }
        
        if (permission.length() > MAX_PERMISSION_LENGTH) {
            LOGGER.debug("Permission validation failed: too long ({})", permission.length());
            return false;
        }
        
        // Dots are allowed anywhere, including leading, trailing or repeated, as long as every
        // character is in the set.
        return PERMISSION_PATTERN.matcher(permission).matches();
    }
    
    /**
     * Validates a UUID string.
     * @param uuid the UUID string to validate
     * @return true if valid, false otherwise
     */
    public static boolean isValidUUID(String uuid) {
        // Only the hyphenated 8-4-4-4-12 form of 36 characters passes. A 32-character hex string
        // without hyphens is rejected.
        if (uuid == null || uuid.length() != 36) {
            return false;
        }
        
        return UUID_PATTERN.matcher(uuid).matches();
    }
    
    /**
     * Validates a message.
     * @param message the message to validate
     * @return true if valid, false otherwise
     */
    public static boolean isValidMessage(String message) {
        // Unlike the other validators, an empty message is valid.
        if (message == null) {
            return false;
        }
        
        if (message.length() > MAX_MESSAGE_LENGTH) {
            LOGGER.debug("Message validation failed: too long ({})", message.length());
            return false;
        }
        
        // Check for control characters (except newline and carriage return)
        if (containsControlCharacters(message)) {
            LOGGER.debug("Message validation failed: contains control characters");
            return false;
        }
        
        return true;
    }
    
    /**
     * Validates a sound ID.
     * @param soundId the sound ID to validate
     * @return true if valid, false otherwise
     */
    public static boolean isValidSoundId(String soundId) {
        if (soundId == null || soundId.isEmpty()) {
            return false;
        }
        
        // Lowercase namespace:path only. For example, "minecraft:block.note_block.harp" passes,
        // while "Minecraft:harp" and "harp" fail.
        if (soundId.length() > MAX_SOUND_ID_LENGTH) {
            LOGGER.debug("Sound ID validation failed: too long ({})", soundId.length());
            return false;
        }
        
        // Basic validation - should be namespace:path format
        return soundId.matches("^[a-z0-9_.-]+:[a-z0-9_./.-]+$");
    }
    
    /**
     * Sanitizes text for safe display in chat/GUI.
     * @param input the input string
     * @return the sanitized string
     */
    public static String sanitizeForDisplay(String input) {
        // Null becomes an empty string rather than null, so the result can always be displayed.
        if (input == null) {
            return "";
        }
        
        // Remove any control characters except tab, newline and carriage return
        String sanitized = input.replaceAll("[\\x00-\\x08\\x0B-\\x0C\\x0E-\\x1F\\x7F]", "");
        
        // Limit length for display
        if (sanitized.length() > MAX_MESSAGE_LENGTH) {
            // The result can reach 259 characters: 256 kept plus "...".
            sanitized = sanitized.substring(0, MAX_MESSAGE_LENGTH) + "...";
        }
        
        return sanitized;
    }
    
    /**
     * Checks if a name is reserved.
     * @param name the name to check
     * @return true if reserved, false otherwise
     */
    private static boolean isReservedName(String name) {
        // The comparison ignores case, so "Spawn" and "GLOBAL" are rejected as well.
        String lowerName = name.toLowerCase();
        return lowerName.equals("all") || 
               lowerName.equals("global") || 
               lowerName.equals("world") ||
               lowerName.equals("spawn") ||
               lowerName.equals("default");
    }
    
    /**
     * Checks if a string contains problematic control characters.
     * @param str the string to check
     * @return true if contains control characters, false otherwise
     */
    private static boolean containsControlCharacters(String str) {
        // Allow color codes and basic formatting
        for (char c : str.toCharArray()) {
            // Only newline and carriage return are exempt. Tab, DEL and the 0x80–0x9F range make a
            // message invalid, even though sanitizeForDisplay keeps tabs.
            if (c != '§' && Character.isISOControl(c) && 
                c != '\n' && c != '\r') {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Validates block coordinates.
     * @param x the x coordinate
     * @param y the y coordinate
     * @param z the z coordinate
     * @return true if valid, false otherwise
     */
    public static boolean areValidCoordinates(int x, int y, int z) {
        // Check for Minecraft world boundaries
        final int MAX_COORD = 30000000;
        final int MIN_Y = -64;
        final int MAX_Y = 320;
        
        // The bounds are inclusive: 30000000 and -30000000 pass, while 30000001 fails.
        if (Math.abs(x) > MAX_COORD || Math.abs(z) > MAX_COORD) {
            LOGGER.debug("Coordinates validation failed: x or z out of bounds");
            return false;
        }
        
        // Y must be within -64..320 inclusive for every dimension alike.
        if (y < MIN_Y || y > MAX_Y) {
            LOGGER.debug("Coordinates validation failed: y out of bounds");
            return false;
        }
        
        return true;
    }
}
