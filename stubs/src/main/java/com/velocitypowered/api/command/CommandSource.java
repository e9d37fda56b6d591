// Stand-in for the Velocity API: only the members that JalvovioHub, bStats and the stand-in proxy call.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {

    boolean hasPermission(String permission);
}
