/*
 * Keeps the hub plugin's settings in memory and moves them to and from a YAML file under
 * plugins/JalvovioHub, resolved against the working directory. loadConfig writes a default file
 * when none exists or when the file parses to nothing. It then reads each key with a fallback and
 * sets the loaded flag that saveConfig checks before it overwrites the file. Callers read settings
 * through getters, and message lookups fall back to a placeholder text and to enabled. The message
 * and toggle maps are created once and filled in place, so a reload updates keys but never removes
 * one added through setMessage.
 */
package jalvovio.minecraft.proxy.jalvovioHub.Config;

import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads and saves plugins/JalvovioHub/config.yml. The same defaults appear in loadConfig,
 * createDefaultConfig and setDefaults, and all three must be kept in step.
 */
public class HubConfig {

    private final Logger logger;
    private final Path configPath;
    /**
     * Block flow style with a two-space indent makes dumped files use nested, indented mappings
     * and "- " list items instead of inline brackets.
     */
    private final Yaml yaml;

    /**
     * These fields stay null or false until the first loadConfig call; after that they change only
     * through loadConfig, setDefaults or the setters.
     */
    private String hubServer;
    private List<String> returnCommands;
    private boolean enableMessages;
    /**
     * Insertion-ordered maps make saveConfig write the messages and toggles in the order
     * loadConfig put them.
     */
    private Map<String, String> messages;
    private Map<String, Boolean> messageToggles;
    private boolean enableFallback;
    private String fallbackServer;
    // False after a failed load, so that saveConfig leaves the file that could not be read.
    private boolean loaded;

    public HubConfig(Logger logger) {
        this.logger = logger;
        // A relative path, so the file's location depends on the proxy's working directory.
        this.configPath = Paths.get("plugins/JalvovioHub/config.yml");

        DumperOptions options = new DumperOptions();
        options.setIndent(2);
        options.setPrettyFlow(true);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        this.yaml = new Yaml(options);

        this.messages = new LinkedHashMap<>();
        this.messageToggles = new LinkedHashMap<>();
    }

    /**
     * Returns false when the file could not be read, after applying the defaults.
     */
    public boolean loadConfig() {
        try {
            // A missing file is first written with defaults so the read below has something to
            // open. createDefaultConfig only logs its own failures, so in that case newInputStream
            // throws into the outer catch.
            if (!Files.exists(configPath)) {
                createDefaultConfig();
            }

            try (InputStream is = Files.newInputStream(configPath)) {
                // The assignment casts the top-level document to a map, so a document that is a
                // plain list or scalar throws ClassCastException and ends in the catch.
                Map<String, Object> data = yaml.load(is);

                // An empty file yields null; rewrite the defaults and read again
                if (data == null) {
                    createDefaultConfig();
                    try (InputStream again = Files.newInputStream(configPath)) {
                        data = yaml.load(again);
                    }
                }

                // A key falls back to its default only when it is absent. A key present with an
                // empty value gives null here, and for the boolean keys that null fails on
                // unboxing. A wrong type, such as hub-server: 5, throws ClassCastException, and
                // the whole load falls back to defaults.
                this.hubServer = (String) data.getOrDefault("hub-server", "hub");
                // Only the list itself is cast; the types of its elements are not checked here.
                this.returnCommands = (List<String>) data.getOrDefault("return-commands",
                        Arrays.asList("/lobby", "/hub", "/spawn", "/l"));
                this.enableMessages = (boolean) data.getOrDefault("enable-messages", true);
                this.enableFallback = (boolean) data.getOrDefault("enable-fallback", true);
                this.fallbackServer = (String) data.getOrDefault("fallback-server", "lobby");

                // A missing messages section becomes an empty map, so each message below takes its
                // default. A messages value that is not a mapping fails the cast instead.
                Map<String, Object> messagesData = (Map<String, Object>) data.getOrDefault("messages", new HashMap<>());
                // These puts overwrite entries in the existing map rather than replacing it, so
                // any extra keys already in the map survive a reload.
                this.messages.put("no-permission", (String) messagesData.getOrDefault("no-permission", "&cYou don't have permission to use this command!"));
                this.messages.put("teleporting", (String) messagesData.getOrDefault("teleporting", "&aTeleporting you to the hub..."));
                this.messages.put("already-on-hub", (String) messagesData.getOrDefault("already-on-hub", "&eYou are already on the hub server!"));
                this.messages.put("hub-not-found", (String) messagesData.getOrDefault("hub-not-found", "&cHub server is currently unavailable!"));
                this.messages.put("teleport-success", (String) messagesData.getOrDefault("teleport-success", "&aYou have been teleported to the hub!"));
                this.messages.put("teleport-failed", (String) messagesData.getOrDefault("teleport-failed", "&cFailed to teleport you to the hub!"));
                this.messages.put("fallback-teleport", (String) messagesData.getOrDefault("fallback-teleport", "&eTeleporting you to fallback server: &f{server}"));
                this.messages.put("reload-success", (String) messagesData.getOrDefault("reload-success", "&aConfiguration reloaded successfully!"));
                this.messages.put("reload-failed", (String) messagesData.getOrDefault("reload-failed", "&cFailed to reload configuration!"));

                Map<String, Object> togglesData = (Map<String, Object>) data.getOrDefault("message-toggles", new HashMap<>());
                // Each toggle defaults to true when the message-toggles section or the key is
                // absent.
                this.messageToggles.put("teleporting", (boolean) togglesData.getOrDefault("teleporting", true));
                this.messageToggles.put("already-on-hub", (boolean) togglesData.getOrDefault("already-on-hub", true));
                this.messageToggles.put("teleport-success", (boolean) togglesData.getOrDefault("teleport-success", true));
                this.messageToggles.put("teleport-failed", (boolean) togglesData.getOrDefault("teleport-failed", true));
                this.messageToggles.put("fallback-teleport", (boolean) togglesData.getOrDefault("fallback-teleport", true));

                logger.info("Hub configuration loaded successfully!");
                logger.info("  Hub Server: {}", hubServer);
                logger.info("  Return Commands: {}", returnCommands);
                logger.info("  Messages Enabled: {}", enableMessages);
                logger.info("  Fallback Enabled: {}", enableFallback);
            }
            // Set only after every field has been read, so a failure partway through leaves loaded
            // false.
            loaded = true;
            return true;

        } catch (Exception e) {
            logger.error("Failed to load hub configuration!", e);
            // Only the in-memory values are reset, and the file is left as it was, at shutdown too.
            setDefaults();
            loaded = false;
            return false;
        }
    }

    /**
     * Writes the full default layout after creating the plugin folder, and overwrites any existing
     * file; loadConfig relies on that when the file was empty. Failures are logged and swallowed,
     * so loadConfig only learns of them when its own read fails.
     */
    private void createDefaultConfig() {
        try {
            Files.createDirectories(configPath.getParent());

            Map<String, Object> data = new LinkedHashMap<>();
            data.put("hub-server", "hub");
            data.put("return-commands", Arrays.asList("/lobby", "/hub", "/spawn", "/l"));
            data.put("enable-messages", true);
            data.put("enable-fallback", true);
            data.put("fallback-server", "lobby");

            Map<String, String> messages = new LinkedHashMap<>();
            messages.put("no-permission", "&cYou don't have permission to use this command!");
            messages.put("teleporting", "&aTeleporting you to the hub...");
            messages.put("already-on-hub", "&eYou are already on the hub server!");
            messages.put("hub-not-found", "&cHub server is currently unavailable!");
            messages.put("teleport-success", "&aYou have been teleported to the hub!");
            messages.put("teleport-failed", "&cFailed to teleport you to the hub!");
            messages.put("fallback-teleport", "&eTeleporting you to fallback server: &f{server}");
            messages.put("reload-success", "&aConfiguration reloaded successfully!");
            messages.put("reload-failed", "&cFailed to reload configuration!");
            data.put("messages", messages);

            Map<String, Boolean> toggles = new LinkedHashMap<>();
            toggles.put("teleporting", true);
            toggles.put("already-on-hub", true);
            toggles.put("teleport-success", true);
            toggles.put("teleport-failed", true);
            toggles.put("fallback-teleport", true);
            data.put("message-toggles", toggles);

            try (Writer writer = Files.newBufferedWriter(configPath)) {
                yaml.dump(data, writer);
            }

            logger.info("Default configuration created at: {}", configPath);

        } catch (Exception e) {
            logger.error("Failed to create default configuration!", e);
        }
    }

    /**
     * Resets every field to the values createDefaultConfig writes, in memory only. The puts
     * overwrite the nine known message keys and five toggle keys but leave any other keys in
     * place.
     */
    private void setDefaults() {
        this.hubServer = "hub";
        this.returnCommands = Arrays.asList("/lobby", "/hub", "/spawn", "/l");
        this.enableMessages = true;
        this.enableFallback = true;
        this.fallbackServer = "lobby";

        this.messages.put("no-permission", "&cYou don't have permission to use this command!");
        this.messages.put("teleporting", "&aTeleporting you to the hub...");
        this.messages.put("already-on-hub", "&eYou are already on the hub server!");
        this.messages.put("hub-not-found", "&cHub server is currently unavailable!");
        this.messages.put("teleport-success", "&aYou have been teleported to the hub!");
        this.messages.put("teleport-failed", "&cFailed to teleport you to the hub!");
        this.messages.put("fallback-teleport", "&eTeleporting you to fallback server: &f{server}");
        this.messages.put("reload-success", "&aConfiguration reloaded successfully!");
        this.messages.put("reload-failed", "&cFailed to reload configuration!");

        this.messageToggles.put("teleporting", true);
        this.messageToggles.put("already-on-hub", true);
        this.messageToggles.put("teleport-success", true);
        this.messageToggles.put("teleport-failed", true);
        this.messageToggles.put("fallback-teleport", true);
    }

    /**
     * This rewrites the whole file from the current fields, so YAML comments and any keys not
     * modelled here are dropped. Nothing is written while the last load has failed.
     */
    public void saveConfig() {
        if (!loaded) {
            return;
        }
        try {
            // Rebuilt in the same key order as createDefaultConfig, so a saved file keeps the
            // default layout.
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("hub-server", hubServer);
            data.put("return-commands", returnCommands);
            data.put("enable-messages", enableMessages);
            data.put("enable-fallback", enableFallback);
            data.put("fallback-server", fallbackServer);
            data.put("messages", new LinkedHashMap<>(messages));
            data.put("message-toggles", new LinkedHashMap<>(messageToggles));

            try (Writer writer = Files.newBufferedWriter(configPath)) {
                yaml.dump(data, writer);
            }

        } catch (Exception e) {
            logger.error("Failed to save hub configuration!", e);
        }
    }

    public String getHubServer() {
        return hubServer;
    }

    public List<String> getReturnCommands() {
        return returnCommands;
    }

    public boolean isEnableMessages() {
        return enableMessages;
    }

    public boolean isEnableFallback() {
        return enableFallback;
    }

    public String getFallbackServer() {
        return fallbackServer;
    }

    // Message getters
    public String getMessage(String key) {
        return messages.getOrDefault(key, "&cMessage not found!");
    }

    public boolean isMessageEnabled(String key) {
        // The global switch wins: with enable-messages false every key is off. With it true, a key
        // that has no toggle entry, such as hub-not-found or no-permission, counts as enabled.
        return enableMessages && messageToggles.getOrDefault(key, true);
    }

    // Convenience methods for specific messages
    public String getHubNotFoundMessage() {
        return getMessage("hub-not-found");
    }

    public String getNoPermissionMessage() {
        return getMessage("no-permission");
    }

    public String getTeleportingMessage() {
        return getMessage("teleporting");
    }

    public String getAlreadyOnHubMessage() {
        return getMessage("already-on-hub");
    }

    public String getTeleportSuccessMessage() {
        return getMessage("teleport-success");
    }

    public String getTeleportFailedMessage() {
        return getMessage("teleport-failed");
    }

    public String getFallbackTeleportMessage() {
        return getMessage("fallback-teleport");
    }

    public String getReloadSuccessMessage() {
        return getMessage("reload-success");
    }

    public String getReloadFailedMessage() {
        return getMessage("reload-failed");
    }

    // Message toggle checks
    public boolean isTeleportingEnabled() {
        return isMessageEnabled("teleporting");
    }

    public boolean isAlreadyOnHubEnabled() {
        return isMessageEnabled("already-on-hub");
    }

    public boolean isTeleportSuccessEnabled() {
        return isMessageEnabled("teleport-success");
    }

    public boolean isTeleportFailedEnabled() {
        return isMessageEnabled("teleport-failed");
    }

    public boolean isFallbackTeleportEnabled() {
        return isMessageEnabled("fallback-teleport");
    }

    // Setters
    public void setHubServer(String hubServer) {
        this.hubServer = hubServer;
    }

    public void setReturnCommands(List<String> returnCommands) {
        this.returnCommands = returnCommands;
    }

    public void setEnableMessages(boolean enableMessages) {
        this.enableMessages = enableMessages;
    }

    public void setEnableFallback(boolean enableFallback) {
        this.enableFallback = enableFallback;
    }

    public void setFallbackServer(String fallbackServer) {
        this.fallbackServer = fallbackServer;
    }

    public void setMessage(String key, String value) {
        // A key outside the nine is kept across reloads and is written by the next saveConfig.
        this.messages.put(key, value);
    }

    public void setMessageToggle(String key, boolean enabled) {
        this.messageToggles.put(key, enabled);
    }
}
