// Stand-in of the server (part of the in-memory host), not the real server.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * The byte form of an item stack: type, amount, then name, lore, data container entries and custom
 * model data, in a fixed order, so that equal stacks give equal bytes and decoding gives them back.
 */
public final class ItemCodec {
    private static final int MAGIC = 0x53494931;
    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();

    private ItemCodec() {}

    public static byte[] encode(ItemStack stack) {
        if (stack.getType().isAir() || stack.getAmount() < 1) throw new IllegalArgumentException("Cannot serialize an empty stack");
        StandInItemMeta meta = (StandInItemMeta) stack.getItemMeta();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeInt(MAGIC);
            writeText(out, stack.getType().name());
            out.writeInt(stack.getAmount());
            writeText(out, meta.displayName == null ? null : JSON.serialize(meta.displayName));
            out.writeInt(meta.lore == null ? -1 : meta.lore.size());
            if (meta.lore != null) for (Component line : meta.lore) writeText(out, JSON.serialize(line));
            // Every data container value is cast to String, so only STRING entries can be encoded,
            // whereas a real item keeps values of any persistent data type.
            out.writeInt(meta.data.entries().size());
            for (Map.Entry<String, Object> entry : meta.data.entries().entrySet()) {
                writeText(out, entry.getKey());
                writeText(out, (String) entry.getValue());
            }
            out.writeBoolean(meta.modelData != null);
            if (meta.modelData != null) {
                StandInModelData model = meta.modelData;
                out.writeInt(model.floats.size());
                for (Float value : model.floats) out.writeFloat(value);
                out.writeInt(model.flags.size());
                for (Boolean value : model.flags) out.writeBoolean(value);
                out.writeInt(model.strings.size());
                for (String value : model.strings) writeText(out, value);
                out.writeInt(model.colors.size());
                for (Color value : model.colors) out.writeInt(value.asRGB());
            }
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return buffer.toByteArray();
    }

    public static ItemStack decode(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) throw new IllegalArgumentException("Not a serialized item stack");
            ItemStack stack = new ItemStack(Material.valueOf(readText(in)), in.readInt());
            StandInItemMeta meta = new StandInItemMeta();
            String name = readText(in);
            meta.displayName = name == null ? null : JSON.deserialize(name);
            int loreLines = in.readInt();
            if (loreLines >= 0) {
                List<Component> lore = new ArrayList<>();
                for (int i = 0; i < loreLines; i++) lore.add(JSON.deserialize(readText(in)));
                meta.lore = List.copyOf(lore);
            }
            int entries = in.readInt();
            for (int i = 0; i < entries; i++) {
                String key = readText(in);
                meta.data.values.put(key, readText(in));
            }
            if (in.readBoolean()) {
                StandInModelData model = new StandInModelData();
                List<Float> floats = new ArrayList<>();
                for (int i = in.readInt(); i > 0; i--) floats.add(in.readFloat());
                List<Boolean> flags = new ArrayList<>();
                for (int i = in.readInt(); i > 0; i--) flags.add(in.readBoolean());
                List<String> strings = new ArrayList<>();
                for (int i = in.readInt(); i > 0; i--) strings.add(readText(in));
                List<Color> colors = new ArrayList<>();
                for (int i = in.readInt(); i > 0; i--) colors.add(Color.fromRGB(in.readInt()));
                model.floats = List.copyOf(floats);
                model.flags = List.copyOf(flags);
                model.strings = List.copyOf(strings);
                model.colors = List.copyOf(colors);
                meta.modelData = model;
            }
            if (in.available() != 0) throw new IllegalArgumentException("Trailing bytes after item stack");
            stack.setItemMeta(meta);
            return stack;
        } catch (IOException exception) {
            throw new IllegalArgumentException("Malformed item stack bytes", exception);
        }
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        if (text == null) {
            out.writeInt(-1);
            return;
        }
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(utf8.length);
        out.write(utf8);
    }

    private static String readText(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < -1 || length > in.available()) throw new IOException("Bad text length");
        if (length == -1) return null;
        byte[] utf8 = new byte[length];
        in.readFully(utf8);
        return new String(utf8, StandardCharsets.UTF_8);
    }
}
