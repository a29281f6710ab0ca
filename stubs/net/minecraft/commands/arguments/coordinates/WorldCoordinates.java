// Stand-in for Minecraft's WorldCoordinates: three absolute or ~relative coordinates, resolved against the command source's position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class WorldCoordinates {
    private static final SimpleCommandExceptionType ERROR_INCOMPLETE =
            new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));

    private final boolean[] relative;
    private final double[] value;

    private WorldCoordinates(boolean[] relative, double[] value) {
        this.relative = relative;
        this.value = value;
    }

    /**
     * Reads "x y z"; each may be "~" or "~offset". Block positions take whole numbers when absolute;
     * otherwise a whole absolute x or z means the block's centre (+0.5).
     */
    static WorldCoordinates parse(StringReader reader, boolean blockPos) throws CommandSyntaxException {
        int start = reader.getCursor();
        boolean[] relative = new boolean[3];
        double[] value = new double[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw ERROR_INCOMPLETE.createWithContext(reader);
                }
                reader.skip();
            }
            // Only '~' counts as a prefix: Minecraft rejects '^' here with a mixed-type error,
            // while this stub hands it to readDouble.
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                relative[i] = true;
                value[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0;
            } else if (!reader.canRead() || reader.peek() == ' ') {
                reader.setCursor(start);
                throw ERROR_INCOMPLETE.createWithContext(reader);
            } else if (blockPos) {
                value[i] = reader.readInt();
            } else {
                int numberStart = reader.getCursor();
                value[i] = reader.readDouble();
                boolean whole = reader.getString().substring(numberStart, reader.getCursor()).indexOf('.') < 0;
                if (whole && i != 1) value[i] += 0.5;
            }
        }
        return new WorldCoordinates(relative, value);
    }

    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 from = source.getPosition();
        return new Vec3(value[0] + (relative[0] ? from.x : 0), value[1] + (relative[1] ? from.y : 0), value[2] + (relative[2] ? from.z : 0));
    }
}
