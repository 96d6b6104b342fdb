package com.norletix.apps.fabby.events;

import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.c;
import org.greenrobot.eventbus.e;
import org.greenrobot.eventbus.l;
import org.greenrobot.eventbus.m;

/**
 * Callers share the one bus held by instance; posting, registering and unregistering all go to
 * that bus.
 */
public final class BusManager {

    private c eventBus = new c();

    public final static BusManager instance = new BusManager();

    public final void post(BusEvent event) {
        eventBus.b(event);
    }

    // Looks up the subscriber's methods (cached per class) and subscribes each of them to the bus.
    public final void register(Subscriber subscriber) {
        c bus = eventBus;
        Class subscriberClass = subscriber.getClass();
        m finder = bus.b;
        List<l> methods = m.a.get(subscriberClass);
        // Only a class missing from the cache m.a is looked up; the list found is stored below, so
        // later registrations of the same class skip the lookup.
        if (methods == null) {
            if (finder.c) {
                m.a_2 findState = m.a();
                findState.a(subscriberClass);
                while (findState.f != null) {
                    finder.b(findState);
                    findState.a();
                }
                methods = m.a(findState);
            } else {
                m.a_2 findState = m.a();
                findState.a(subscriberClass);
                while (findState.f != null) {
                    org.greenrobot.eventbus.a.a_2 info;
                    resolved: {
                        // Information already on the find state is reused only when it belongs to
                        // the class now being examined; otherwise each entry of finder.b is asked
                        // in turn and the first non-null answer is used.
                        if (findState.h != null && findState.h.c() != null) {
                            info = findState.h.c();
                            if (findState.f == info.a()) {
                                break resolved;
                            }
                        }
                        notIndexed: {
                            if (finder.b != null) {
                                Iterator<org.greenrobot.eventbus.a.b> iterator = finder.b.iterator();
                                do {
                                    if (!iterator.hasNext()) {
                                        break notIndexed;
                                    }
                                    info = iterator.next().a();
                                } while (info == null);
                                break resolved;
                            }
                        }
                        info = null;
                    }
                    findState.h = info;
                    if (findState.h != null) {
                        for (l method : findState.h.b()) {
                            // Only methods that findState.a accepts are added; rejected entries
                            // are skipped.
                            if (findState.a(method.a, method.c)) {
                                findState.a.add(method);
                            }
                        }
                    } else {
                        // With no information found, this falls back to finder.b(findState), the
                        // same call the other branch makes for every class.
                        finder.b(findState);
                    }
                    findState.a();
                }
                methods = m.a(findState);
            }
            // An empty list is thrown on instead of cached, so a class without subscribing methods
            // fails on every register call.
            if (methods.isEmpty()) {
                throw new e("Subscriber " + subscriberClass
                        + " and its super classes have no public methods with the @Subscribe annotation");
            }
            m.a.put(subscriberClass, methods);
        }
        // All methods are added while holding the bus's monitor, so code that locks the bus sees
        // either none or all of them.
        synchronized (bus) {
            for (l method : methods) {
                bus.a(subscriber, method);
            }
        }
    }

    public final void unregister(Subscriber subscriber) {
        eventBus.a(subscriber);
    }

}
