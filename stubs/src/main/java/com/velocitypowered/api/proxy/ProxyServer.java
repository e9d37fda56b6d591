// Stand-in for the Velocity API: only the members that JalvovioHub, bStats and the stand-in proxy call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;
import java.util.Optional;

public interface ProxyServer {

    Optional<RegisteredServer> getServer(String name);

    Collection<RegisteredServer> getAllServers();

    int getPlayerCount();

    CommandManager getCommandManager();

    PluginManager getPluginManager();

    Scheduler getScheduler();

    ProxyConfig getConfiguration();

    ProxyVersion getVersion();
}
