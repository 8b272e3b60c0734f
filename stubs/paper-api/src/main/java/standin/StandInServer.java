// Stand-in of the server (the in-memory host), not the real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The in-memory host: loads plugins from their plugin.yml, delivers events, runs scheduled tasks
 * when ticked (on the thread that created it), and dispatches and tab-completes commands.
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final Logger LOGGER = Logger.getLogger("StandInServer");
    private final File pluginsFolder;
    private final Thread mainThread = Thread.currentThread();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<StandInPlayer> players = new ArrayList<>();
    private final Console console = new Console();
    private long currentTick;
    private int nextTaskId = 1;

    public StandInServer(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    public StandInWorld createWorld(String name) { return new StandInWorld(name); }

    public StandInPlayer addPlayer(String name, Location location, boolean op) {
        StandInPlayer player = new StandInPlayer(name, location, op);
        players.add(player);
        return player;
    }

    public Console getConsole() { return console; }

    /** Loads the plugin whose plugin.yml on the class path has this name, and enables it. */
    public JavaPlugin loadPlugin(String name) {
        try {
            for (URL url : Collections.list(getClass().getClassLoader().getResources("plugin.yml"))) {
                YamlConfiguration description;
                try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    description = YamlConfiguration.loadConfiguration(reader);
                }
                if (!name.equals(description.getString("name"))) continue;
                JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
                Map<String, PluginCommand> own = new LinkedHashMap<>();
                if (description.get("commands") instanceof Map<?, ?> declared) {
                    declared.forEach((command, options) -> {
                        List<String> aliases = options instanceof Map<?, ?> map && map.get("aliases") instanceof List<?> list
                                ? list.stream().map(String::valueOf).toList() : List.of();
                        own.put(command.toString(), new PluginCommand(command.toString(), aliases, plugin));
                    });
                }
                plugin.init(name, new File(pluginsFolder, name), own);
                plugins.put(name, plugin);
                own.values().forEach(command -> {
                    commands.put(command.getName(), command);
                    command.getAliases().forEach(alias -> commands.put(alias, command));
                });
                plugin.setEnabled(true);
                return plugin;
            }
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot load plugin " + name, exception);
        }
        throw new IllegalArgumentException("No plugin.yml names " + name);
    }

    /** Disables a plugin: onDisable, then its tasks, listeners and commands go. */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
        cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
        commands.values().removeIf(command -> command.getPlugin() == plugin);
        plugins.remove(plugin.getName());
    }

    /** Runs a command line such as "/sf admin" as the sender; false when no plugin declares it. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.strip().replaceFirst("^/", "").split(" +", -1);
        // Unlike Paper, no permission check comes before the executor, and its false result is
        // ignored, so no usage message is sent; only bare names and aliases are keyed, without the
        // plugin-name prefix Paper also registers.
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** What the Tab key offers after the typed text; the last word may be empty. */
    public List<String> tabComplete(CommandSender sender, String typed) {
        String[] words = typed.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        // Command names are never completed, and a missing completer or null result gives nothing;
        // Paper falls back to the executor if it completes, then to online player names.
        if (command == null || command.getTabCompleter() == null || words.length < 2) return List.of();
        List<String> offered = command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return offered == null ? List.of() : offered;
    }

    /** Advances one tick: every task due by now runs, in the order it was scheduled. */
    public void tick() {
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.cancelled || task.nextRun > currentTick) continue;
            if (task.period > 0) task.nextRun += task.period;
            else tasks.remove(task);
            try {
                task.runnable.run();
            } catch (RuntimeException exception) {
                LOGGER.log(Level.WARNING, "Task " + task.id + " of " + task.owner.getName() + " failed", exception);
            }
        }
    }

    public void tick(int times) {
        for (int i = 0; i < times; i++) tick();
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public BukkitScheduler getScheduler() { return this; }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size) { return new StandInInventory(holder, size); }

    @Override
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    @Override
    public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods finds only public handlers; Paper also registers non-public @EventHandler
        // methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, annotation.ignoreCancelled()));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        // Handlers run in registration order; Paper orders them by EventPriority and, for
        // synchronous events, rejects calls off the main thread.
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            if (handler.ignoreCancelled && event instanceof org.bukkit.event.Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                LOGGER.log(Level.WARNING, "Listener of " + handler.plugin.getName() + " failed", exception);
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 1, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, Math.max(1, period)); }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.owner == plugin).toList().forEach(Task::cancel);
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to schedule a task while disabled");
        Task task = new Task(nextTaskId++, plugin, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /**
     * The start: one world, one op player "Operator" facing east, the plugins named in the
     * arguments; each line of standard input runs as that player's command, and every message
     * the player receives is printed as plain text. The server ticks 20 times a second.
     */
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = new StandInServer(new File("plugins"));
        StandInWorld world = server.createWorld("world");
        StandInPlayer operator = server.addPlayer("Operator", new Location(world, 0.5, 64, 0.5), true);
        operator.teleport(new Location(world, 0.5, 64, 0.5), BlockFace.EAST);
        operator.echoTo(System.out::println);
        List<JavaPlugin> loaded = new ArrayList<>();
        for (String name : args) loaded.add(server.loadPlugin(name));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        String end = UUID.randomUUID().toString();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (IOException ignored) {
                // End of input is handled below.
            }
            lines.add(end);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        for (boolean open = true; open; ) {
            for (String line = lines.poll(); line != null && open; line = lines.poll()) {
                if (line.equals(end)) open = false;
                else if (!line.isBlank()) server.dispatch(operator, line);
            }
            server.tick();
            Thread.sleep(50);
        }
        server.tick(20);
        Collections.reverse(loaded);
        loaded.forEach(server::disablePlugin);
    }

    private record Handler(Plugin plugin, Listener listener, Method method, boolean ignoreCancelled) {
    }

    private static final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private boolean cancelled;

        private Task(int id, Plugin owner, Runnable runnable, long nextRun, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() { cancelled = true; }
    }

    /** The console: may run every command; what it receives is kept as plain text and logged. */
    public static final class Console implements ConsoleCommandSender {
        private final MessageLog log = new MessageLog();

        private Console() {
            log.echo = LOGGER::info;
        }

        public List<String> takeMessages() { return log.take(); }

        @Override
        public void sendMessage(Component message) { log.add(message); }

        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public boolean isOp() { return true; }

        /**
         * Paper's console is an op, so nodes whose default is false are denied to it.
         */
        @Override
        public boolean hasPermission(String name) { return true; }
    }
}
