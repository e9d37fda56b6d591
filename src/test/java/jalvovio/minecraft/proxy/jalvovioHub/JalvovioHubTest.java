/*
 * Runs JalvovioHub end to end inside the VelocityServer from the stubs and checks what it prints
 * and what it writes to its config file. Each test builds a proxy with named backends, loads the
 * plugin through the proxy's Guice-based loader and fires initialization. It then feeds input
 * lines and asserts on the captured standard output. start and type share one output buffer, and
 * type drains it after each batch, so every assertion sees only what its own lines caused. said
 * keeps the lines shown to one source, using their "[name] " prefix.
 */
package jalvovio.minecraft.proxy.jalvovioHub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.proxy.VelocityServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs JalvovioHub in the stand-in proxy as the host does, and reads what the log, the players and
 * the console are shown.
 */
class JalvovioHubTest {

    /**
     * Must match the data directory the proxy injects, plugins/<plugin id>, so that the tests edit
     * the same file the plugin reads and writes.
     */
    private static final Path CONFIG = Path.of("plugins/JalvovioHub/config.yml");

    /**
     * Saved before any redirection so restoreOutput can put it back. Without that, later tests
     * would keep writing into a stale buffer.
     */
    private final PrintStream standardOut = System.out;
    /**
     * The stream in captureOutput autoflushes, so each println is already in this buffer when type
     * reads it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private VelocityServer proxy;
    private JalvovioHub plugin;

    @BeforeEach
    void captureOutput() throws IOException {
        // Without a file on disk the plugin writes its defaults. A test that wants other values
        // must call writeConfig before start.
        Files.deleteIfExists(CONFIG);
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restoreOutput() {
        System.setOut(standardOut);
    }

    /**
     * type with no lines only drains the buffer, so start returns everything printed while the
     * plugin loaded and initialized.
     */
    private String start(String... servers) {
        proxy = new VelocityServer(servers);
        plugin = (JalvovioHub) proxy.loadPlugin(JalvovioHub.class);
        proxy.initialize();
        return type();
    }

    /**
     * handle returns only after work on the common pool has settled, so output from asynchronous
     * replies is already buffered when this reads it.
     */
    private String type(String... lines) {
        for (String line : lines) {
            proxy.handle(line);
        }
        String text = out.toString(StandardCharsets.UTF_8);
        out.reset();
        return text;
    }

    private static List<String> said(String output, String name) {
        // The prefix includes the trailing space, so lines for "Steve" do not pick up a player
        // named "Steven".
        return output.lines().filter(line -> line.startsWith("[" + name + "] ")).toList();
    }

    private static void writeConfig(String yaml) throws IOException {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, yaml);
    }

    @Test
    void startWritesTheDefaultConfigRegistersTheCommandAndStartsMetrics() throws IOException {
        String log = start("hub", "lobby", "survival");
        assertTrue(log.contains("Hub server 'hub' found and validated"), log);
        assertFalse(log.contains("Failed to initialize bStats metrics"), log);
        assertTrue(Files.readString(CONFIG).startsWith("hub-server: hub\nreturn-commands:\n- /lobby\n- /hub\n- /spawn\n- /l\n"
                + "enable-messages: true\nenable-fallback: true\nfallback-server: lobby\nmessages:\n"));
        // yudxxhub.use lets the player run the plugin's command. Because the command is handled,
        // nothing is forwarded to the backend.
        assertFalse(type("join Steve survival yudxxhub.use", "Steve /jalvoviohub help").contains("forwarded"));
    }

    @Test
    void noArgumentOrQuestionMarkShowsTheHelp() {
        start("hub", "survival");
        List<String> help = said(type("join Steve survival yudxxhub.use", "Steve /JalvovioHub"), "Steve");
        // The 12 lines are the join's "connected to survival" followed by 11 help lines. Index 10
        // is the return-command list from the default config.
        assertEquals(12, help.size(), help.toString());
        assertEquals("[Steve]  §7» §fReturn commands: §b/lobby§7, §b/hub§7, §b/spawn§7, §b/l", help.get(10));
        // subList(1, 12) skips the join line, so "?" must print exactly the same 11 help lines.
        assertEquals(help.subList(1, 12), said(type("Steve /JalvovioHub ?"), "Steve"));
    }

    @Test
    void listMarksTheHubAndThePlayersServer() {
        start("hub", "lobby", "survival");
        List<String> list = said(type("join Steve survival yudxxhub.use", "Steve /JalvovioHub ls"), "Steve");
        assertEquals(List.of("[Steve]  §7• §bhub §7- §a✔ Online §6[§lHUB§6]", "[Steve]  §7• §blobby §7- §a✔ Online",
                "[Steve]  §7• §bsurvival §7- §a✔ Online §7[§eYOU ARE HERE§7]"), list.subList(4, 7));
        // Index 0 is the join line, so rows 4 to 6 are the three servers in registration order and
        // index 9 is the total.
        assertEquals("[Steve]  §7» §fTotal Servers: §b3", list.get(9));
    }

    @Test
    void anyOtherArgumentSendsThePlayerToTheHub() {
        start("hub", "survival");
        assertEquals(List.of("[Steve] connected to survival", "[Steve] §aTeleporting you to the hub...", "[Steve] connected to hub",
                "[Steve] §aYou have been teleported to the hub!"), said(type("join Steve survival yudxxhub.use", "Steve /JalvovioHub go"), "Steve"));
    }

    @Test
    void aReturnCommandInAnyCaseSendsThePlayerToTheHubAndIsNotForwarded() {
        start("hub", "survival");
        assertEquals(List.of("[Steve] connected to survival", "[Steve] §aTeleporting you to the hub...", "[Steve] connected to hub",
                "[Steve] §aYou have been teleported to the hub!"), said(type("join Steve survival yudxxhub.use", "Steve /LOBBY"), "Steve"));
        // Only an exact return command is intercepted. "/spawnx" reaches no plugin command and
        // goes to the player's backend.
        assertEquals(List.of("[Steve] forwarded /spawnx to hub"), said(type("Steve /spawnx"), "Steve"));
    }

    @Test
    void reloadByAnAdminOrAnotherPluginPicksUpTheEditedConfig() throws IOException {
        start("hub", "lobby", "survival");
        type("join Steve survival yudxxhub.use", "join Alex survival yudxxhub.use yudxxhub.admin");
        // The file changes on disk before the reload, so only a successful reload can move the hub
        // to lobby.
        writeConfig("hub-server: lobby\n");
        assertEquals(List.of("[Steve] §cYou don't have permission to reload the hub!"), said(type("Steve /JalvovioHub reload"), "Steve"));
        // The subcommand is matched regardless of case, so RELOAD works for the admin.
        assertEquals(List.of("[Alex] §aHub configuration reloaded successfully!"), said(type("Alex /JalvovioHub RELOAD"), "Alex"));
        assertTrue(type("Steve /JalvovioHub go").contains("[Steve] connected to lobby\n"));

        writeConfig("hub-server: survival\n");
        // The same reload, called directly rather than through a command.
        plugin.reloadPlugin();
        assertTrue(type("Steve /JalvovioHub go").contains("[Steve] connected to survival\n"));

        // 'yes' is a string where a boolean is expected, so the reload fails.
        writeConfig("enable-messages: 'yes'\n");
        assertEquals(List.of("[Alex] §cFailed to reload hub configuration!"), said(type("Alex /JalvovioHub reload"), "Alex"));
    }

    @Test
    void refusesAPlayerWithoutUsePermissionAndTheConsole() {
        start("hub", "survival");
        assertEquals(List.of("[Steve] connected to survival", "[Steve] §cYou don't have permission to use this command!"),
                said(type("join Steve survival", "Steve /JalvovioHub go"), "Steve"));
        // The console passes every permission check in this proxy, so this refusal comes from the
        // plugin's player-only rule.
        assertEquals("[console] §cThis command can only be executed by a player!\n", type("JalvovioHub list"));
    }

    @Test
    void tabCompletionOffersReloadOnlyToAnAdmin() {
        start("hub", "survival");
        type("join Steve survival yudxxhub.use", "join Alex survival yudxxhub.use yudxxhub.admin");
        assertEquals("[Steve] suggestions: help, list, servers, ls\n", type("tab Steve /JalvovioHub "));
        // Steve gets an empty list because "reload" is offered only to holders of yudxxhub.admin.
        // The uppercase R shows that matching ignores case.
        assertEquals("[Steve] suggestions: \n", type("tab Steve /JalvovioHub r"));
        assertEquals("[Alex] suggestions: reload\n", type("tab Alex /JalvovioHub R"));
    }

    @Test
    void shutdownSavesTheConfigThatIsInUse() throws IOException {
        start("hub", "survival");
        // The file is edited on disk after startup, but shutdown writes back the in-memory config
        // with hub-server hub.
        writeConfig("hub-server: lobby\n");
        proxy.shutdown();
        assertTrue(Files.readString(CONFIG).startsWith("hub-server: hub\nreturn-commands:\n"));
    }

    @Test
    void aPlayerAlreadyOnTheHubIsToldSo() {
        start("hub", "survival");
        assertEquals(List.of("[Steve] connected to hub", "[Steve] §eYou are already on the hub server!"),
                said(type("join Steve hub yudxxhub.use", "Steve /JalvovioHub go"), "Steve"));
    }

    @Test
    void aMissingHubIsReportedAndTheFallbackUsedOnlyWhenEnabled() throws IOException {
        // Only lobby and survival are registered, so the default hub "hub" is missing.
        assertTrue(start("lobby", "survival").contains("Hub server 'hub' is not registered in Velocity config!"));
        // subList(1, 5) skips the join line, then expects the failure message, the fallback notice
        // and the move to the default fallback server lobby.
        assertEquals(List.of("[Steve] §aTeleporting you to the hub...", "[Steve] §cHub server is currently unavailable!",
                "[Steve] §eTeleporting you to fallback server: §flobby", "[Steve] connected to lobby"),
                said(type("join Steve survival yudxxhub.use", "Steve /JalvovioHub go"), "Steve").subList(1, 5));

        // The config sets only enable-fallback, so hub-server keeps its default. A fresh proxy and
        // plugin are built to read it.
        writeConfig("enable-fallback: false\n");
        start("lobby", "survival");
        assertEquals(List.of("[Steve] §aTeleporting you to the hub...", "[Steve] §cHub server is currently unavailable!"),
                said(type("join Steve survival yudxxhub.use", "Steve /JalvovioHub go"), "Steve").subList(1, 3));
    }

    @Test
    void enableMessagesOffSilencesEveryMessage() throws IOException {
        writeConfig("enable-messages: false\n");
        start("hub", "survival");
        // The second "go" finds the player already on the hub, and that message is silenced too.
        assertEquals(List.of("[Steve] connected to survival", "[Steve] connected to hub"),
                said(type("join Steve survival yudxxhub.use", "Steve /JalvovioHub go", "Steve /JalvovioHub go"), "Steve"));
    }

    @Test
    void aMessageToggleOffSilencesThatMessageOnly() throws IOException {
        // teleporting is switched off by itself. The custom success text's & colour code shows up
        // as § once sent.
        writeConfig("message-toggles:\n  teleporting: false\nmessages:\n  teleport-success: '&bWelcome back'\n");
        start("hub", "survival");
        assertEquals(List.of("[Steve] connected to survival", "[Steve] connected to hub", "[Steve] §bWelcome back"),
                said(type("join Steve survival yudxxhub.use", "Steve /JalvovioHub go"), "Steve"));
    }

    @Test
    void aValueOfTheWrongTypeFallsBackToTheDefaults() throws IOException {
        writeConfig("hub-server: lobby\nenable-messages: 'yes'\n");
        // One bad value rejects the whole file, so hub-server: lobby is ignored too and the
        // default hub is used.
        assertTrue(start("hub", "lobby", "survival").contains("Failed to load hub configuration!"));
        assertTrue(type("join Steve survival yudxxhub.use", "Steve /JalvovioHub go").contains("[Steve] connected to hub\n"));
        proxy.shutdown();
        // After a failed load, shutdown leaves the user's file exactly as written.
        assertEquals("hub-server: lobby\nenable-messages: 'yes'\n", Files.readString(CONFIG));
    }
}
