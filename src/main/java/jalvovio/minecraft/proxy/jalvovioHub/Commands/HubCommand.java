/*
 * Runs the plugin's single command for players. It checks the use permission, turns away senders
 * that are not players, then picks a branch from the lowercased first argument. The reload branch
 * re-reads the shared HubConfig and passes it to TransferUtil. The list branch walks every server
 * registered with the proxy. Any other argument goes to TransferUtil.teleportToHub. The config and
 * TransferUtil are the same instances the plugin class builds for its return-command listener, so
 * a reload here changes that path too.
 */
package jalvovio.minecraft.proxy.jalvovioHub.Commands;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import jalvovio.minecraft.proxy.jalvovioHub.Config.HubConfig;
import jalvovio.minecraft.proxy.jalvovioHub.Utils.TransferUtil;

/**
 * Handles /JalvovioHub. "help", "?", "list", "servers", "ls" and "reload" are subcommands, and any
 * other first argument sends the player to the hub.
 */
public class HubCommand implements SimpleCommand {

    private final ProxyServer server;
    /**
     * Shared with the plugin class's command listener, so both entry points send players through
     * the same transfer logic.
     */
    private final TransferUtil transferUtil;
    private final HubConfig config;

    public HubCommand(ProxyServer server, TransferUtil transferUtil, HubConfig config) {
        this.server = server;
        this.transferUtil = transferUtil;
        this.config = config;
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        // hasPermission below always returns true, so this check is the real gate: every sender
        // reaches this point, and one without yudxxhub.use gets this message.
        if (!source.hasPermission("yudxxhub.use")) {
            source.sendMessage(Component.text("§cYou don't have permission to use this command!"));
            return;
        }

        // The pattern binding gives the default branch its player. Console senders stop here, so
        // every branch after this runs only for players, even help and list.
        if (!(source instanceof Player player)) {
            source.sendMessage(Component.text("§cThis command can only be executed by a player!"));
            return;
        }

        // A bare "/JalvovioHub" shows the help instead of teleporting, while "/JalvovioHub go"
        // falls through to the default branch and teleports.
        if (args.length == 0) {
            sendHelp(source);
            return;
        }

        // Lowercasing makes the subcommands case-insensitive, so "RELOAD" and "Ls" match their
        // cases.
        String subCmd = args[0].toLowerCase();

        switch (subCmd) {
            case "reload":
                // Reload needs yudxxhub.admin in addition to the yudxxhub.use check above.
                if (!source.hasPermission("yudxxhub.admin")) {
                    source.sendMessage(Component.text("§cYou don't have permission to reload the hub!"));
                    return;
                }
                handleReload(source);
                break;
            case "help":
            case "?":
                sendHelp(source);
                break;
            case "list":
            case "servers":
            case "ls":
                sendServerList(source);
                break;
            default:
                // Any other argument sends the player to the hub
                transferUtil.teleportToHub(player);
                break;
        }
    }

    private void handleReload(CommandSource source) {
        // loadConfig handles its own errors by applying defaults and returning false, so this catch
        // only sees exceptions from updateConfig.
        try {
            boolean loaded = config.loadConfig();
            // TransferUtil receives the config even when loaded is false; after a failed load the
            // config holds the values that setDefaults applied.
            transferUtil.updateConfig(config);
            source.sendMessage(Component.text(loaded ? "§aHub configuration reloaded successfully!"
                    : "§cFailed to reload hub configuration!"));
        } catch (Exception e) {
            source.sendMessage(Component.text("§cFailed to reload hub configuration!"));
        }
    }

    /**
     * Prints one line per server registered with the proxy and tags the configured hub and the
     * sender's current server. The second marker is appended, so one server can carry both tags.
     */
    private void sendServerList(CommandSource source) {
        source.sendMessage(Component.text("§7§m========================================="));
        source.sendMessage(Component.text("§b§l Server List §7- §fAvailable Servers"));
        source.sendMessage(Component.text("§7§m========================================="));

        String hubName = config.getHubServer();
        // Stays empty for non-players. A player who is not connected to a backend gets "unknown"
        // instead.
        String currentServer = "";

        if (source instanceof Player player) {
            currentServer = player.getCurrentServer()
                    .map(conn -> conn.getServerInfo().getName())
                    .orElse("unknown");
        }

        for (RegisteredServer registeredServer : server.getAllServers()) {
            String name = registeredServer.getServerInfo().getName();
            String status = "§a✔ Online";
            String marker = "";

            // For example, with hub-server "hub" and the player on "hub", the marker becomes the
            // HUB tag followed by the YOU ARE HERE tag.
            if (name.equals(hubName)) {
                marker = " §6[§lHUB§6]";
            }
            if (name.equals(currentServer)) {
                marker += " §7[§eYOU ARE HERE§7]";
            }

            source.sendMessage(Component.text(" §7• §b" + name + " §7- " + status + marker));
        }

        source.sendMessage(Component.text("§7§m========================================="));
        source.sendMessage(Component.text(" §7» §fHub Server: §b" + hubName));
        source.sendMessage(Component.text(" §7» §fTotal Servers: §b" + server.getAllServers().size()));
        source.sendMessage(Component.text("§7§m========================================="));
    }

    /**
     * Reads the hub name and the return commands from the config each time it runs, so after a
     * reload the help shows the new values.
     */
    private void sendHelp(CommandSource source) {
        source.sendMessage(Component.text("§7§m========================================="));
        source.sendMessage(Component.text("§b§l JalvovioHub §7- §fHub Management"));
        source.sendMessage(Component.text("§7§m========================================="));
        source.sendMessage(Component.text(" §7/ §b/JalvovioHub §7- §fShow this help menu"));
        source.sendMessage(Component.text(" §7/ §b/JalvovioHub help §7- §fShow this help message"));
        source.sendMessage(Component.text(" §7/ §b/JalvovioHub list §7- §fShow all available servers"));
        source.sendMessage(Component.text(" §7/ §b/JalvovioHub reload §7- §fReload the configuration"));
        source.sendMessage(Component.text("§7§m========================================="));
        source.sendMessage(Component.text(" §7» §fCurrent Hub: §b" + config.getHubServer()));
        // With return commands ["/lobby", "/hub"], the join yields "/lobby§7, §b/hub" after the
        // "§b" prefix, so each name is aqua and each separator grey.
        source.sendMessage(Component.text(" §7» §fReturn commands: §b" + String.join("§7, §b", config.getReturnCommands())));
        source.sendMessage(Component.text("§7§m========================================="));
    }

    @Override
    public CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        String[] args = invocation.arguments();
        List<String> suggestions = new ArrayList<>();

        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            List<String> commands = new ArrayList<>();
            commands.add("help");
            commands.add("list");
            commands.add("servers");
            commands.add("ls");

            // Reload is suggested only to senders who would pass the admin check in execute.
            if (invocation.source().hasPermission("yudxxhub.admin")) {
                commands.add("reload");
            }

            for (String cmd : commands) {
                if (cmd.startsWith(partial)) {
                    suggestions.add(cmd);
                }
            }
        }

        return CompletableFuture.completedFuture(suggestions);
    }

    /**
     * Returning true lets the proxy dispatch to execute for every source, where the permission
     * messages are sent.
     */
    @Override
    public boolean hasPermission(Invocation invocation) {
        return true;
    }
}
