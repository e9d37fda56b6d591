// Stand-in for the Velocity API: only the members that JalvovioHub, bStats and the stand-in proxy call.
package com.velocitypowered.api.command;

public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, SimpleCommand command);
}
