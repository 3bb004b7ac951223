/** Stand-in for Minecraft's Coordinates: only what this mod uses; not the real library. Absolute (1), relative (~1) or local (^1) coordinates. */
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public record Coordinates(boolean local, double x, double y, double z, boolean relX, boolean relY, boolean relZ) {
    public static final SimpleCommandExceptionType ERROR_NOT_COMPLETE = new SimpleCommandExceptionType(Component.translatable("argument.pos3d.incomplete"));
    public static final SimpleCommandExceptionType ERROR_MIXED_TYPE = new SimpleCommandExceptionType(Component.translatable("argument.pos.mixed"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_INT = new SimpleCommandExceptionType(Component.translatable("argument.pos.missing.int"));

    /** The position these coordinates name for a source. */
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        if (!local) {
            return new Vec3(relX ? at.x + x : x, relY ? at.y + y : y, relZ ? at.z + z : z);
        }
        // Local offsets start from the source's position here; the game's local coordinates start
        // from the source's anchor, which may be its eyes.
        Vec2 rot = source.getRotation();
        float yaw = rot.y * Mth.DEG_TO_RAD;
        float pitch = rot.x * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(yaw) * Mth.cos(pitch), -Mth.sin(pitch), Mth.cos(yaw) * Mth.cos(pitch));
        Vec3 left = new Vec3(Mth.cos(yaw), 0.0, Mth.sin(yaw));
        Vec3 up = new Vec3(-Mth.sin(yaw) * Mth.cos(pitch - Mth.HALF_PI), -Mth.sin(pitch - Mth.HALF_PI), Mth.cos(yaw) * Mth.cos(pitch - Mth.HALF_PI));
        return at.add(left.scale(x)).add(up.scale(y)).add(forward.scale(z));
    }

    /** Reads three coordinates; {@code integers} wants whole numbers for absolute ones, {@code center} moves whole x and z to block centres. */
    public static Coordinates parse(StringReader reader, boolean integers, boolean center) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '^') {
            double[] v = new double[3];
            for (int i = 0; i < 3; i++) {
                if (i > 0) {
                    if (!reader.canRead() || reader.peek() != ' ') throw ERROR_NOT_COMPLETE.createWithContext(reader);
                    reader.skip();
                }
                if (!reader.canRead() || reader.peek() != '^') throw ERROR_MIXED_TYPE.createWithContext(reader);
                reader.skip();
                v[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
            }
            return new Coordinates(true, v[0], v[1], v[2], false, false, false);
        }
        double[] v = new double[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw ERROR_NOT_COMPLETE.createWithContext(reader);
                }
                reader.skip();
            }
            if (!reader.canRead()) throw ERROR_NOT_COMPLETE.createWithContext(reader);
            if (reader.peek() == '^') throw ERROR_MIXED_TYPE.createWithContext(reader);
            if (reader.peek() == '~') {
                reader.skip();
                rel[i] = true;
                v[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
            } else {
                int numStart = reader.getCursor();
                if (integers) {
                    v[i] = reader.readInt();
                } else {
                    v[i] = reader.readDouble();
                    String text = reader.getString().substring(numStart, reader.getCursor());
                    if (center && i != 1 && !text.contains(".")) v[i] += 0.5;
                }
            }
        }
        return new Coordinates(false, v[0], v[1], v[2], rel[0], rel[1], rel[2]);
    }
}
