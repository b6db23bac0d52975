// Stand-in for Forge's event bus, written from Juke's calls; not Forge's code.
package net.minecraftforge.eventbus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * An event bus. A listener's event class is erased from its lambda, so the bus learns it: the
 * first event of each class is offered to every listener, and a listener whose parameter cast
 * refuses it (a ClassCastException raised right at the call, not inside the listener's body) is
 * marked as not taking that class.
 */
public class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private record Listener(Consumer<Object> consumer, Map<Class<?>, Boolean> takes) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends Event> void addListener(Consumer<E> listener) {
        listeners.add(new Listener((Consumer<Object>) (Consumer<?>) listener, new ConcurrentHashMap<>()));
    }

    @Override
    public <E extends Event> E post(E event) {
        Class<?> type = event.getClass();
        for (Listener listener : listeners) {
            Boolean takes = listener.takes().get(type);
            if (takes == null) {
                try {
                    listener.consumer().accept(event);
                    listener.takes().put(type, true);
                } catch (ClassCastException e) {
                    boolean refused = refusedAtCall(e);
                    listener.takes().put(type, !refused);
                    if (!refused) {
                        throw e;
                    }
                }
            } else if (takes) {
                listener.consumer().accept(event);
            }
        }
        return event;
    }

    /** True when the cast failed in the listener's entry (a lambda or bridge method), before its body. */
    private static boolean refusedAtCall(ClassCastException e) {
        StackTraceElement[] trace = e.getStackTrace();
        String bus = EventBus.class.getName();
        return trace.length > 0 && trace[0].getClassName().equals(bus)
                || trace.length > 1 && trace[1].getClassName().equals(bus) && trace[0].getMethodName().equals("accept")
                        && trace[0].getLineNumber() < 0;
    }
}
