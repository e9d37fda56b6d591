// Stand-in for the Velocity API: only the members that JalvovioHub, bStats and the stand-in proxy call.
package com.velocitypowered.api.proxy;

import java.util.concurrent.CompletableFuture;

public interface ConnectionRequestBuilder {

    CompletableFuture<Result> connect();

    interface Result {

        boolean isSuccessful();
    }
}
