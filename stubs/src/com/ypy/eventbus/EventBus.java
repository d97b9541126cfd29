package com.ypy.eventbus;

/**
 * Replacement for the EventBus copy under this package, which no registry serves: it hands each
 * call on to de.greenrobot's EventBus 2, which delivers onEventMainThread methods by name.
 */
public class EventBus {
    private static final EventBus DEFAULT = new EventBus();

    /**
     * This shares greenrobot's default bus, so posts through either class reach the same
     * subscribers.
     */
    private final de.greenrobot.event.EventBus mEventBus = de.greenrobot.event.EventBus.getDefault();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public boolean isRegistered(Object subscriber) {
        return mEventBus.isRegistered(subscriber);
    }

    public void register(Object subscriber) {
        mEventBus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        mEventBus.unregister(subscriber);
    }

    public void post(Object event) {
        mEventBus.post(event);
    }
}
