/* Stand-in for the Paper server API: registers listeners and hands each event to their handlers. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler settings) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    /** Takes every public @EventHandler method of the listener that has one event parameter. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(listener, method, settings));
            }
        }
    }

    /**
     * Runs the handlers whose parameter takes the event, by priority and then in the order they
     * were registered, leaving out ignoreCancelled ones once the event is cancelled.
     */
    public void callEvent(Event event) {
        List<Handler> matching = handlers.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(handler -> handler.settings().priority()))
                .toList();
        for (Handler handler : matching) {
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable && event.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Handler " + handler.method() + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
