/* Stand-in for the Paper server API: lifecycle events, their handlers and the manager of a plugin. */
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class LifecycleEvents {
    /** Fired once the plugin is enabled, with the server's command registrar. */
    public static final Type<Commands> COMMANDS = new Type<>();

    private LifecycleEvents() {
    }

    /** An event type whose event hands out a registrar of type R. */
    public static final class Type<R> {
    }

    public record RegistrarEvent<R>(R registrar) {
    }

    public static final class Manager {
        private final List<Type<?>> types = new ArrayList<>();
        private final List<Consumer<?>> handlers = new ArrayList<>();

        public <R> void registerEventHandler(Type<R> type, Consumer<RegistrarEvent<R>> handler) {
            types.add(type);
            handlers.add(handler);
        }

        /** Host side: runs every handler registered for the type. */
        @SuppressWarnings("unchecked")
        public <R> void fire(Type<R> type, R registrar) {
            for (int i = 0; i < types.size(); i++) {
                if (types.get(i) == type) {
                    ((Consumer<RegistrarEvent<R>>) handlers.get(i)).accept(new RegistrarEvent<>(registrar));
                }
            }
        }
    }
}
