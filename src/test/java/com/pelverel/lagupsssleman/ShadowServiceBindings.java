package com.pelverel.lagupsssleman;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The system's record of service bindings, for the start command: Robolectric lists a bind
 * intent among the started services, and keeps no record of which service a client is bound
 * to. On a device a bind starts nothing, and a service with bound clients lives on after
 * stopSelf.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceBindings extends ShadowContextImpl {

    private static final Set<Intent> BIND_INTENTS = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    private static final Map<ServiceConnection, ComponentName> BOUND = new HashMap<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        record(intent, connection);
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        record(intent, connection);
        return super.bindService(intent, flags, executor, connection);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        BOUND.remove(connection);
        super.unbindService(connection);
    }

    private static void record(Intent intent, ServiceConnection connection) {
        BIND_INTENTS.add(intent);
        BOUND.put(connection, intent.getComponent());
    }

    /** The intent was given to bindService, not to startService. */
    static boolean isBindIntent(Intent intent) {
        return BIND_INTENTS.remove(intent);
    }

    /** A client is bound to the service of that class. */
    static boolean isBound(String className) {
        for (ComponentName component : BOUND.values()) {
            if (component != null && component.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    @Resetter
    public static void reset() {
        BIND_INTENTS.clear();
        BOUND.clear();
    }
}
