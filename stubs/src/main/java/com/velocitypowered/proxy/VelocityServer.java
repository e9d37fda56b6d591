// Stand-in for the Velocity proxy: it loads the plugins in ./plugins, delivers events to them, runs
// their commands and moves players between named backend servers, driven by lines on standard input.
package com.velocitypowered.proxy;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelocityServer implements ProxyServer, CommandManager, PluginManager, Scheduler {

    private final Map<String, Backend> servers = new LinkedHashMap<>();
    private final Map<String, SimpleCommand> commands = new HashMap<>();
    private final Map<Object, PluginContainer> plugins = new LinkedHashMap<>();
    private final Map<String, ConnectedPlayer> players = new HashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Source console = new Source("console", null);

    static {
        // With one worker or fewer, CompletableFuture runs async tasks on threads of their own, which
        // handle could not wait for.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "2");
    }

    public VelocityServer(String... serverNames) {
        for (String name : serverNames) {
            servers.put(name.toLowerCase(), new Backend(new ServerInfo(name)));
        }
    }

    /**
     * Takes the backend server names as arguments, loads every jar in ./plugins and reads lines
     * from standard input until "end".
     */
    public static void main(String[] args) throws Exception {
        VelocityServer proxy = new VelocityServer(args);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, VelocityServer.class.getClassLoader());
            try (JarFile file = new JarFile(jar)) {
                for (JarEntry entry : Collections.list(file.entries())) {
                    String name = entry.getName();
                    if (name.endsWith(".class") && !name.startsWith("META-INF/") && !name.endsWith("module-info.class")) {
                        Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                        if (type.isAnnotationPresent(Plugin.class)) {
                            proxy.loadPlugin(type);
                        }
                    }
                }
            }
        }
        proxy.initialize();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("end"); line = in.readLine()) {
            proxy.handle(line.stripLeading());
        }
        proxy.shutdown();
        System.exit(0);
    }

    /**
     * Creates a plugin's main class as the proxy does, and registers the instance as a listener.
     */
    public Object loadPlugin(Class<?> mainClass) {
        Plugin plugin = mainClass.getAnnotation(Plugin.class);
        Object instance = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(PluginManager.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(plugin.id()));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(Path.of("plugins", plugin.id()));
        }).getInstance(mainClass);
        plugins.put(instance, () -> () -> Optional.of(plugin.version()));
        return instance;
    }

    public void initialize() {
        fire(new ProxyInitializeEvent());
    }

    public void shutdown() {
        fire(new ProxyShutdownEvent());
    }

    private <E> E fire(E event) {
        for (Object listener : plugins.keySet()) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to " + listener, e);
                    }
                }
            }
        }
        return event;
    }

    /**
     * One line of input: "join <player> <server> [permission ...]", "<player> /<command>",
     * "tab <player> /<partial command>", or a command typed at the console. Returns once the work
     * it started on the common pool is done.
     */
    public void handle(String line) {
        String[] words = line.split(" +");
        if (words[0].equals("join") && words.length >= 3) {
            Backend server = servers.get(words[2].toLowerCase());
            if (server == null) {
                console.print("unknown server " + words[2]);
                return;
            }
            ConnectedPlayer player = new ConnectedPlayer(words[1], List.of(words).subList(3, words.length));
            players.put(player.name, player);
            player.createConnectionRequest(server).connect();
        } else if (words[0].equals("tab") && words.length >= 3 && words[2].startsWith("/")) {
            ConnectedPlayer player = player(words[1]);
            if (player != null) {
                Invocation invocation = invocation(player, line.substring(line.indexOf('/') + 1));
                SimpleCommand command = command(invocation);
                List<String> suggestions = command == null ? List.of() : command.suggestAsync(invocation).join();
                player.print("suggestions: " + String.join(", ", suggestions));
            }
        } else if (words.length >= 2 && words[1].startsWith("/")) {
            ConnectedPlayer player = player(words[0]);
            if (player != null) {
                execute(player, line.substring(line.indexOf('/') + 1));
            }
        } else if (!line.isEmpty()) {
            execute(console, line);
        }
        ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
    }

    private ConnectedPlayer player(String name) {
        ConnectedPlayer player = players.get(name);
        if (player == null) {
            console.print("unknown player " + name);
        }
        return player;
    }

    private void execute(Source source, String commandLine) {
        if (!fire(new CommandExecuteEvent(source, commandLine)).getResult().isAllowed()) {
            return;
        }
        Invocation invocation = invocation(source, commandLine);
        SimpleCommand command = command(invocation);
        if (command != null) {
            command.execute(invocation);
        } else if (source instanceof ConnectedPlayer player) {
            player.print("forwarded /" + commandLine + " to " + player.server.getServerInfo().getName());
        } else {
            source.print("unknown command " + commandLine);
        }
    }

    /**
     * The command registered under the invocation's alias, or null when there is none or the
     * source may not use it.
     */
    private SimpleCommand command(Invocation invocation) {
        SimpleCommand command = commands.get(invocation.alias);
        return command != null && command.hasPermission(invocation) ? command : null;
    }

    private static Invocation invocation(CommandSource source, String commandLine) {
        // As in Velocity, a trailing space gives an empty last argument.
        int space = commandLine.indexOf(' ');
        return space < 0
                ? new Invocation(source, commandLine.toLowerCase(), new String[0])
                : new Invocation(source, commandLine.substring(0, space).toLowerCase(), commandLine.substring(space + 1).split(" ", -1));
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder plugin(Object plugin) {
                // The owning plugin is ignored here. Velocity records it against the command.
                return this;
            }

            @Override
            public CommandMeta build() {
                // The meta carries only the alias passed to metaBuilder.
                return () -> List.of(alias);
            }
        };
    }

    @Override
    public void register(CommandMeta meta, SimpleCommand command) {
        for (String alias : meta.getAliases()) {
            commands.put(alias.toLowerCase(), command);
        }
    }

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        return Optional.ofNullable(plugins.get(instance));
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        // schedule hands the runnable at once to a cached thread pool and ignores the plugin.
        // Velocity's scheduler also offers delayed and repeating tasks, which this builder lacks.
        return () -> {
            executor.execute(runnable);
            return new ScheduledTask() {
            };
        };
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name.toLowerCase()));
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return List.copyOf(servers.values());
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public ProxyConfig getConfiguration() {
        // The stand-in has no sign-in service, so it runs in offline mode.
        return () -> false;
    }

    @Override
    public ProxyVersion getVersion() {
        // These are fixed values. Velocity reports its real name, vendor and version.
        return new ProxyVersion("Velocity", "stand-in", "stub");
    }

    private record Invocation(CommandSource source, String alias, String[] arguments) implements SimpleCommand.Invocation {
    }

    private record Backend(ServerInfo info) implements RegisteredServer, ServerConnection {

        @Override
        public ServerInfo getServerInfo() {
            return info;
        }
    }

    /**
     * The console, holding every permission (null), or a player holding only the given ones.
     */
    private static class Source implements CommandSource {

        final String name;
        private final Collection<String> permissions;

        Source(String name, Collection<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions == null || permissions.contains(permission);
        }

        @Override
        public void sendMessage(Component message) {
            print(LegacyComponentSerializer.legacySection().serialize(message));
        }

        void print(String text) {
            System.out.println("[" + name + "] " + text);
        }
    }

    private static class ConnectedPlayer extends Source implements Player {

        private Backend server;

        ConnectedPlayer(String name, Collection<String> permissions) {
            super(name, permissions);
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.ofNullable(server);
        }

        @Override
        public ConnectionRequestBuilder createConnectionRequest(RegisteredServer target) {
            return () -> {
                server = (Backend) target;
                print("connected to " + server.getServerInfo().getName());
                // The stand-in's backends are always up, so every connection succeeds.
                return CompletableFuture.completedFuture(() -> true);
            };
        }
    }
}
