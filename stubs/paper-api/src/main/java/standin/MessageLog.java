// Stand-in of the server (part of the in-memory host), not the real server.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** What a command sender received, as plain text, kept until taken and handed to an echo. */
final class MessageLog {
    private final List<String> lines = new ArrayList<>();
    Consumer<String> echo = line -> {};

    void add(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        lines.add(text);
        echo.accept(text);
    }

    List<String> take() {
        List<String> taken = List.copyOf(lines);
        lines.clear();
        return taken;
    }
}
