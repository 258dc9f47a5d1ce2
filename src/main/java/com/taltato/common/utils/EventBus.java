/*
 * Delivers events by reflection to registered objects whose public methods carry @Subscribe,
 * matching each method's (type, direction) pair. register scans the object's class, records the
 * annotated methods in a per-class cache and keeps the object only through a weak reference, so
 * the bus holds no strong reference to it. publishEvent walks a snapshot of the subscriber list,
 * looks up each live object's cached methods and invokes those whose pair equals the published
 * one, passing the event as the single argument. All state is static and shared by the one
 * instance; unregister and clear undo registration.
 */
package com.taltato.common.utils;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class EventBus {

    /**
     * Copy-on-write list, so publishEvent, which is not synchronized, iterates a snapshot and does
     * not fail when register or unregister changes the list during delivery.
     */
    private static final List<Subscriber> SUBSCRIBERS = new CopyOnWriteArrayList<>();

    /**
     * Keyed by the exact runtime class; registering another instance of the same class replaces
     * the entry with a fresh scan, so the stored subscriberId is that of the latest registrant.
     */
    private static final Map<Class<?>, List<SubscriberMethod>> METHOD_CACHE = new ConcurrentHashMap<>();

    /**
     * Ids start at 1 after each reset; one is consumed by every register that passes the duplicate
     * check, even when the class turns out to have no subscriber methods.
     */
    private AtomicInteger mSubscriberIds = new AtomicInteger(0);

    private EventBus() {
    }

    /**
     * Initialization-on-demand holder: the instance is created when EventBusHolder is first
     * loaded, on the first call here, and class loading makes that creation thread-safe.
     */
    public static EventBus getInstance() {
        return EventBusHolder.target;
    }

    public synchronized void register(Object o) {
        if (o == null) {
            return;
        }
        // Identity comparison, so registering the same object twice is ignored while an equal but
        // distinct object is registered separately.
        for (Subscriber stub : SUBSCRIBERS) {
            if (stub != null && stub.holder != null && o == stub.holder.get()) {
                return;
            }
        }
        final int subscriberId = mSubscriberIds.incrementAndGet();
        List<SubscriberMethod> subscriberMethods = findSubscriberMethods(subscriberId, o.getClass());
        // null means an annotated method was not public or the scan threw; either way the object
        // is not registered.
        if (subscriberMethods == null || subscriberMethods.size() == 0) {
            return;
        }
        Subscriber stub = new Subscriber(subscriberId, o);
        SUBSCRIBERS.add(stub);
        METHOD_CACHE.put(o.getClass(), subscriberMethods);
    }

    public synchronized void unregister(Object o) {
        if (o == null) {
            return;
        }
        // 方法缓存同步清除
        if (METHOD_CACHE.get(o.getClass()) != null && !hasOtherSubscriberOfClass(o)) {
            // The cache entry is dropped only when no other live instance of the exact same class
            // is registered, because publishEvent looks methods up by class for every subscriber.
            METHOD_CACHE.remove(o.getClass());
        }
        // 移除对应的订阅者
        for (Subscriber stub : SUBSCRIBERS) {
            // Removing while iterating is allowed because the loop walks the copy-on-write
            // snapshot taken when it started.
            if (stub != null && stub.holder != null && o == stub.holder.get()) {
                SUBSCRIBERS.remove(stub);
            }
        }
    }

    public void publishEvent(int type, int direction, Object ob) {
        Policy policy = new Policy(type, direction);
        publishEvent(policy, ob);
    }

    private boolean hasOtherSubscriberOfClass(Object o) {
        for (Subscriber stub : SUBSCRIBERS) {
            Object other = (stub == null || stub.holder == null) ? null : stub.holder.get();
            // Exact class equality: an instance of a subclass does not count as the same class.
            if (other != null && other != o && other.getClass() == o.getClass()) {
                return true;
            }
        }
        return false;
    }

    private void publishEvent(Policy policy, Object event) {
        if (SUBSCRIBERS.size() == 0) {
            return;
        }
            for (Subscriber stub : SUBSCRIBERS) {
                if (stub == null || stub.holder == null) {
                    continue;
                }
                if (stub.holder.get() == null) {
                    continue;
                }
                Object so = stub.holder.get();
                // Methods come from the per-class cache, not from the registration, so all
                // instances of one class share one method list.
                List<SubscriberMethod> subscriberMethods = METHOD_CACHE.get(so.getClass());
                if (subscriberMethods == null || subscriberMethods.size() == 0) {
                    continue;
                }
                for (SubscriberMethod sm : subscriberMethods) {
                    // Policy.equals compares both ints; e.g. a method annotated with type 1 and
                    // direction 0 runs only for publishEvent(1, 0, event).
                    if (sm == null || sm.method == null || !sm.policy.equals(policy)) {
                        continue;
                    }
                    // A reflective failure here is logged and delivery goes on with the remaining
                    // methods and subscribers.
                    try {
                        // The event is passed as the only argument; a method whose parameters
                        // cannot accept it raises IllegalArgumentException.
                        sm.method.invoke(so, event);
                    } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException ex) {
                        ex.printStackTrace();
                    }
                }
            }
    }


    public void publishEvent(Object ob) {
        // Without an explicit pair the event goes only to methods annotated with TOAST and BOTTOM,
        // the pair (0, 3).
        Policy policy = new Policy(TYPE.TOAST, Direction.BOTTOM);
        publishEvent(policy, ob);
    }

    public void clear() {
        if (SUBSCRIBERS != null) {
            SUBSCRIBERS.clear();
        }
        if (METHOD_CACHE != null) {
            METHOD_CACHE.clear();
        }
        mSubscriberIds = new AtomicInteger(0);
    }

    private List<SubscriberMethod> findSubscriberMethods(int subscriberId, Class<?> clazz) {
        // getDeclaredMethods lists only methods declared by this class itself, so @Subscribe
        // methods inherited from a superclass are not found.
        final Method[] methods = clazz.getDeclaredMethods();
        List<SubscriberMethod> list = new ArrayList<>(3);
        try {
            for (Method method : methods) {
                Annotation[] ans = method.getAnnotations();
                if (ans == null || ans.length == 0) {
                    continue;
                }
                for (Annotation an : ans) {
                    if (an instanceof Subscribe) {
                        if (!isPublicModifierMethod(method)) {
                            // One non-public annotated method aborts the whole scan: the catch
                            // below logs it and returns null, so none of the class's methods are
                            // registered.
                            throw new EventException("@subscribe annotation must be a public method.");
                        }
                        int di = ((Subscribe) an).direction();
                        int ty = ((Subscribe) an).type();
                        list.add(new SubscriberMethod(subscriberId,
                                new Policy(ty, di),
                                clazz, method));
                    }
                }
            }
        } catch (EventException e) {
            LogUtil.e("EventBus", e.getMessage());
            return null;
        } catch (Exception e) {
            // Any other failure during the scan also yields null, but without logging.
            return null;
        }
        return list;
    }

    private boolean isPublicModifierMethod(Method method) {
        final int modifier = method.getModifiers();
        if (Modifier.isPublic(modifier)) {
            return true;
        }
        return false;
    }

    private static class EventBusHolder {
        private static final EventBus target = new EventBus();
    }

    private static class Subscriber {

        final WeakReference<Object> holder;
        final int subscriberId;

        Subscriber(int subscriberId, Object o) {
            this.subscriberId = subscriberId;
            this.holder = new WeakReference<>(o);
        }
    }

    private static class SubscriberMethod {
        final int subscriberId;
        final Class<?> eventType;
        final Method method;
        final Policy policy;

        SubscriberMethod(int subscriberId, Policy policy, Class<?> clazz, Method method) {
            this.subscriberId = subscriberId;
            this.policy = policy;
            this.method = method;
            this.eventType = clazz;
        }
    }

    /**
     * Value key matched in publishEvent; hashCode agrees with equals, e.g. type 1 and direction 3
     * give 1 * 31 + 3 = 34.
     */
    private static class Policy {
        final int type;
        final int direction;

        Policy(int type, int direction) {
            this.type = type;
            this.direction = direction;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            Policy policy = (Policy) o;
            return type == policy.type && direction == policy.direction;
        }

        @Override
        public int hashCode() {
            return type * 31 + direction;
        }
    }

    public static class TYPE {
        public final static int TOAST = 0;
        public final static int FLOATBUTTON = 1;
    }

    public static class Direction {
        public final static int TOP = 0;
        public final static int LEFT = 1;
        public final static int RIGHT = 2;
        public final static int BOTTOM = 3;
    }

    /**
     * Extends Throwable directly, so the generic catch of Exception in findSubscriberMethods would
     * not catch it; it has its own catch clause there.
     */
    private static class EventException extends Throwable {

        public EventException() {
            super();
        }

        public EventException(String detailMessage) {
            super(detailMessage);
        }
    }
}
