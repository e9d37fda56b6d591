/*
 * Velocity plugin entry point. On proxy start it builds one HubConfig, then a TransferUtil and the
 * command handler that both use it, registers the command, and warns when the configured hub is
 * not a registered server. It then starts bStats metrics. The same config and TransferUtil serve
 * the /JalvovioHub command and a listener that turns typed return commands into hub transfers. At
 * shutdown the config is written back to disk, a step saveConfig skips when the last load failed.
 */
package jalvovio.minecraft.proxy.jalvovioHub;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

import org.slf4j.Logger;

import jalvovio.minecraft.proxy.jalvovioHub.Commands.HubCommand;
import jalvovio.minecraft.proxy.jalvovioHub.Config.HubConfig;
import jalvovio.minecraft.proxy.jalvovioHub.Utils.TransferUtil;
import org.bstats.velocity.Metrics;

/**
 * The id is how Velocity identifies the plugin, and the permission nodes checked in HubCommand use
 * the same prefix.
 */
@Plugin(
        id = "yudxxhub",
        name = "JalvovioHub",
        version = BuildConstants.VERSION,
        description = "Simple Velocity hub teleport with custom commands and fallback.",
        authors = {"HubAuthor"}
)
public class JalvovioHub {

    private final Logger logger;
    private final ProxyServer server;
    private final PluginManager pluginManager;
    private final Metrics.Factory metricsFactory;

    // Null until ProxyInitializeEvent runs. The shutdown handler checks config for that reason,
    // and onCommandExecute needs transferUtil to be set already.
    private HubConfig config;
    private TransferUtil transferUtil;
    private HubCommand hubCommand;

    @Inject
    public JalvovioHub(Logger logger, ProxyServer server, PluginManager pluginManager, Metrics.Factory metricsFactory) {
        this.logger = logger;
        this.server = server;
        this.pluginManager = pluginManager;
        this.metricsFactory = metricsFactory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        logger.info("§6§l╔═══════════════════════════════════════§r");
        logger.info("§6§l║  §bJalvovioHub §fv" + BuildConstants.VERSION + " §aLoaded!§r");
        logger.info("§6§l║  §7Author: §fHubAuthor§r");
        logger.info("§6§l║  §7Commands: §f/JalvovioHub§r");
        logger.info("§6§l╚═══════════════════════════════════════§r");

        // Order matters: registerCommands needs hubCommand from initializeComponents, and
        // validateHubServer reads the config loaded there.
        initializeComponents();
        registerCommands();
        validateHubServer();
        initializeMetrics();

        logger.info("§aJalvovioHub has been successfully initialized!");
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Guards against a shutdown that arrives before initialization built the config.
        if (config != null) {
            config.saveConfig();
        }
        logger.info("JalvovioHub shutting down...");
    }

    // A typed return command sends the player to the hub instead of going on to the backend. The
    // list is read on each command, so a reload applies at once.
    @Subscribe
    public void onCommandExecute(CommandExecuteEvent event) {
        // Velocity hands the command over without its slash.
        if (event.getCommandSource() instanceof Player player && transferUtil.isHubCommand("/" + event.getCommand())) {
            // Denying the result stops the proxy from forwarding the command before the transfer
            // starts. For example, typing "hub" is checked as "/hub", the form that the default
            // return-commands list uses.
            event.setResult(CommandExecuteEvent.CommandResult.denied());
            transferUtil.teleportToHub(player);
        }
    }

    private void initializeComponents() {
        config = new HubConfig(logger);
        // The boolean result is not checked here; after a failed load, startup continues with the
        // defaults that HubConfig applied.
        config.loadConfig();

        transferUtil = new TransferUtil(server, logger, config);

        hubCommand = new HubCommand(server, transferUtil, config);

    }

    private void registerCommands() {

        // Registers the single alias JalvovioHub, tied to this plugin instance.
        CommandMeta hubMeta = server.getCommandManager()
                .metaBuilder("JalvovioHub")
                .plugin(this)
                .build();
        server.getCommandManager().register(hubMeta, hubCommand);
        logger.info("§7Commands registered: §f/JalvovioHub");
    }

    // Only logs. The plugin keeps running without a matching hub, and reloadPlugin repeats this
    // check so that a changed hub name is validated.
    private void validateHubServer() {
        String hubName = config.getHubServer();
        Optional<RegisteredServer> hubServer = server.getServer(hubName);

        if (hubServer.isEmpty()) {
            logger.warn("§eHub server '{}' is not registered in Velocity config!", hubName);
            logger.warn("§ePlease ensure the server '{}' exists in velocity.toml", hubName);
        } else {
            logger.info("§aHub server '{}' found and validated", hubName);
        }
    }

    private void initializeMetrics() {
        try {
            int pluginId = 12345;
            // A failure here is logged as a warning and does not stop the rest of initialization.
            metricsFactory.make(this, pluginId);
        } catch (Exception e) {
            logger.warn("§eFailed to initialize bStats metrics: {}", e.getMessage());
        }
    }

    // Runs the same steps as HubCommand's reload, plus the hub check. A failed load is already
    // logged by HubConfig, so only success is reported here.
    public void reloadPlugin() {
        logger.info("Reloading JalvovioHub configuration...");
        boolean loaded = config.loadConfig();
        transferUtil.updateConfig(config);
        validateHubServer();
        if (loaded) {
            logger.info("JalvovioHub configuration reloaded successfully!");
        }
    }

    // Getters
    public ProxyServer getServer() {
        return server;
    }

    public HubConfig getConfig() {
        return config;
    }
}
