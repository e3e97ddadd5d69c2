// Stand-in for Forge's event bus: a class's static @SubscribeEvent methods get each event of their parameter type.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus {
    private final Set<Method> listeners = new LinkedHashSet<>();

    /** A class registered twice still gets each event once. */
    public void register(Class<?> target) {
        for (Method method : target.getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1) {
                listeners.add(method);
            }
        }
    }

    public <E extends Event> E post(E event) {
        for (Method method : listeners) {
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(null, event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new RuntimeException("Listener " + method + " failed", e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        return event;
    }
}
