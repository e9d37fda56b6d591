/*
 * Moves a player from their current backend server on a Velocity proxy to a configured hub server,
 * with an optional fallback server when the hub is not registered. Each step sends a chat message
 * that the active HubConfig can switch off or reword. The class also checks whether a typed
 * command is one of the configured return commands, and whether a player already stands on the
 * hub. Every method reads the config field at call time, so a swap by updateConfig affects later
 * calls.
 */
package jalvovio.minecraft.proxy.jalvovioHub.Utils;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;

import jalvovio.minecraft.proxy.jalvovioHub.Config.HubConfig;

/**
 * 传送工具类
 */
public class TransferUtil {

    private final ProxyServer server;
    private final Logger logger;
    /**
     * Not final, so that updateConfig can replace it while the proxy runs.
     */
    private HubConfig config;

    public TransferUtil(ProxyServer server, Logger logger, HubConfig config) {
        this.server = server;
        this.logger = logger;
        this.config = config;
    }

    /**
     * 更新配置
     */
    public void updateConfig(HubConfig newConfig) {
        this.config = newConfig;
    }

    /**
     * 将玩家传送到大厅
     * @param player 玩家
     * @return 传送是否成功发起
     */
    public CompletableFuture<Boolean> teleportToHub(Player player) {
        // Runs on the common async pool, so the caller is not blocked. True means the player reached
        // the hub, or that a connection request to the fallback server was sent.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // 获取当前服务器
                String currentServer = player.getCurrentServer()
                        .map(connection -> connection.getServerInfo().getName())
                        .orElse("unknown");

                // A player with no backend connection gets the name "unknown". The hub name is
                // compared ignoring case, so "Lobby" matches "lobby".
                String hubName = config.getHubServer();

                // 如果已经在大厅
                if (currentServer.equalsIgnoreCase(hubName)) {
                    if (config.isAlreadyOnHubEnabled()) {
                        sendMessage(player, config.getAlreadyOnHubMessage());
                    }
                    // False here means no transfer was made, the same value the failure paths
                    // return.
                    return false;
                }

                // 发送传送中消息
                if (config.isTeleportingEnabled()) {
                    sendMessage(player, config.getTeleportingMessage());
                }

                // 尝试找到大厅服务器
                Optional<RegisteredServer> hubServer = this.server.getServer(hubName);
                // The hub-not-found message is gated by the teleport-failed toggle, not by a
                // toggle of its own.
                if (hubServer.isEmpty()) {
                    logger.warn("Hub server '{}' not found!", hubName);
                    
                    if (config.isTeleportFailedEnabled()) {
                        sendMessage(player, config.getHubNotFoundMessage());
                    }

                    // 尝试备用服务器
                    if (config.isEnableFallback()) {
                        String fallback = config.getFallbackServer();
                        Optional<RegisteredServer> fallbackServer = this.server.getServer(fallback);
                        
                        if (fallbackServer.isPresent()) {
                            if (config.isFallbackTeleportEnabled()) {
                                // The {server} placeholder becomes the fallback name, so "Sending
                                // you to {server}" with fallback "survival" reads "Sending you to
                                // survival".
                                String msg = config.getFallbackTeleportMessage()
                                        .replace("{server}", fallback);
                                sendMessage(player, msg);
                            }
                            // connect() is not awaited here, so true only means the request was
                            // sent; a refusal by the fallback server is not seen.
                            player.createConnectionRequest(fallbackServer.get()).connect();
                            return true;
                        } else {
                            logger.warn("Fallback server '{}' not found!", fallback);
                        }
                    }
                    
                    // Reached when the fallback is disabled or not registered.
                    return false;
                }

                // 传送到大厅
                if (!player.createConnectionRequest(hubServer.get()).connect().join().isSuccessful()) {
                    // join() blocks this pool thread until the hub answers. A refusal is thrown so
                    // that the catch block sends the failure message and returns false, and the
                    // success message is skipped.
                    throw new IllegalStateException("Hub server " + hubName + " refused the connection");
                }

                // 发送成功消息
                if (config.isTeleportSuccessEnabled()) {
                    sendMessage(player, config.getTeleportSuccessMessage());
                }

                logger.info("Player {} teleported to hub {}", player.getUsername(), hubName);
                return true;

            } catch (Exception e) {
                // Any exception thrown while making the transfer, or a failed connection to the hub,
                // ends here and yields false.
                logger.error("Failed to teleport player {} to hub", player.getUsername(), e);
                
                if (config.isTeleportFailedEnabled()) {
                    sendMessage(player, config.getTeleportFailedMessage());
                }
                
                return false;
            }
        });
    }

    /**
     * 检查命令是否是大厅命令
     * @param command 命令
     * @return 是否是大厅命令
     */
    public boolean isHubCommand(String command) {
        // Both sides are lowercased, and at most one leading slash is stripped. "/Hub" against a
        // configured "hub" fails the direct check, but "hub" equals "hub" once the slash is
        // removed.
        String lowerCmd = command.toLowerCase();
        
        for (String cmd : config.getReturnCommands()) {
            String lowerConfigCmd = cmd.toLowerCase();
            
            // 忽略大小写直接比较
            if (lowerCmd.equals(lowerConfigCmd)) {
                return true;
            }
            
            // 也检查忽略开头斜杠的匹配
            if (lowerCmd.replaceFirst("^/", "").equals(lowerConfigCmd.replaceFirst("^/", ""))) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * 发送带颜色代码的消息
     */
    public void sendMessage(Player player, String message) {
        // Nothing is sent for a null or empty text, or when messages are globally disabled, even
        // if the per-event toggle is on.
        if (message == null || message.isEmpty() || !config.isEnableMessages()) {
            return;
        }

        // 转换 & 颜色代码
        Component component = LegacyComponentSerializer.legacyAmpersand().deserialize(message);
        // Ampersand colour codes become formatting, so "&aWelcome" shows "Welcome" in green.
        player.sendMessage(component);
    }

    /**
     * 获取大厅服务器名称
     */
    public String getHubServerName() {
        return config.getHubServer();
    }

    /**
     * 检查玩家是否在大厅
     */
    public boolean isOnHub(Player player) {
        // Returns false when the player has no backend connection, and compares names ignoring
        // case, as teleportToHub does.
        return player.getCurrentServer()
                .map(connection -> connection.getServerInfo().getName().equalsIgnoreCase(config.getHubServer()))
                .orElse(false);
    }
}
