/* Stand-in for the Paper server API (Brigadier): what a running command is given. */
package com.mojang.brigadier.context;

public final class CommandContext<S> {
    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
