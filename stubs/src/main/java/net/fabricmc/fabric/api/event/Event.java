// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event (not part of the mod):
// register keeps the listener; invoker() calls every registered listener in order.
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
