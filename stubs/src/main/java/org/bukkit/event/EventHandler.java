/* Stand-in for the Paper server API: marks a listener method that receives its parameter's event. */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    /** When true, the handler is left out once an earlier handler cancelled the event. */
    boolean ignoreCancelled() default false;
}
