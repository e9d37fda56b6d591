// Stand-in for the Velocity API: only the members that JalvovioHub, bStats and the stand-in proxy call.
package com.velocitypowered.api.command;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface SimpleCommand {

    void execute(Invocation invocation);

    CompletableFuture<List<String>> suggestAsync(Invocation invocation);

    boolean hasPermission(Invocation invocation);

    interface Invocation {

        CommandSource source();

        String[] arguments();
    }
}
