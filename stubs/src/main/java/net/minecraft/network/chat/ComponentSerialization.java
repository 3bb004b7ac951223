/** Stand-in for Minecraft's ComponentSerialization: only what this mod uses; not the real library. Writes a text and reads it back. */
package net.minecraft.network.chat;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    private ComponentSerialization() {
    }

    /**
     * Minecraft encodes the full component through its NBT codec; this stub keeps only kind, text,
     * fallback, arguments, colour, five style flags and siblings, turns a non-mutable component
     * into a literal of its string, and brings back non-component arguments as strings.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private static void write(ByteBuf buf, Component c) {
        MutableComponent m = c instanceof MutableComponent mc ? mc : Component.literal(c.getString());
        buf.writeByte(m.kind.ordinal());
        FriendlyByteBuf.writeUtf(buf, m.text, Integer.MAX_VALUE);
        buf.writeBoolean(m.fallback != null);
        if (m.fallback != null) FriendlyByteBuf.writeUtf(buf, m.fallback, Integer.MAX_VALUE);
        FriendlyByteBuf.writeVarInt(buf, m.args.length);
        for (Object a : m.args) {
            if (a instanceof Component ac) {
                buf.writeByte(1);
                write(buf, ac);
            } else {
                buf.writeByte(0);
                FriendlyByteBuf.writeUtf(buf, String.valueOf(a), Integer.MAX_VALUE);
            }
        }
        Style s = c.getStyle();
        buf.writeBoolean(s.getColor() != null);
        if (s.getColor() != null) buf.writeInt(s.getColor().getValue());
        buf.writeByte((s.isBold() ? 1 : 0) | (s.isItalic() ? 2 : 0) | (s.isUnderlined() ? 4 : 0)
                | (s.isStrikethrough() ? 8 : 0) | (s.isObfuscated() ? 16 : 0));
        FriendlyByteBuf.writeVarInt(buf, c.getSiblings().size());
        for (Component sib : c.getSiblings()) write(buf, sib);
    }

    private static Component read(ByteBuf buf) {
        MutableComponent.Kind kind = MutableComponent.Kind.values()[buf.readByte()];
        String text = FriendlyByteBuf.readUtf(buf, Integer.MAX_VALUE);
        String fallback = buf.readBoolean() ? FriendlyByteBuf.readUtf(buf, Integer.MAX_VALUE) : null;
        Object[] args = new Object[FriendlyByteBuf.readVarInt(buf)];
        for (int i = 0; i < args.length; i++) {
            args[i] = buf.readByte() == 1 ? read(buf) : FriendlyByteBuf.readUtf(buf, Integer.MAX_VALUE);
        }
        MutableComponent m = new MutableComponent(kind, text, fallback, args);
        Style s = Style.EMPTY;
        if (buf.readBoolean()) s = s.withColor(buf.readInt());
        int flags = buf.readByte();
        if ((flags & 1) != 0) s = s.withBold(true);
        if ((flags & 2) != 0) s = s.withItalic(true);
        if ((flags & 4) != 0) s = s.withUnderlined(true);
        if ((flags & 8) != 0) s = s.withStrikethrough(true);
        if ((flags & 16) != 0) s = s.withObfuscated(true);
        m.setStyle(s);
        int n = FriendlyByteBuf.readVarInt(buf);
        for (int i = 0; i < n; i++) m.append(read(buf));
        return m;
    }
}
