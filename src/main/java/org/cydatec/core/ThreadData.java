package org.cydatec.core;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

/**
 * Static store of values that belong to the current thread, such as the
 * principal on whose behalf the thread works. Each thread sees its own map.
 */
public final class ThreadData {

    private static final String PRINCIPAL_KEY = "principal";

    private static final ThreadLocal data = new ThreadLocal() {
        protected Object initialValue() {
            return new HashMap();
        }
    };

    private ThreadData() {
    }

    /**
     * Returns the principal of the current thread.
     * @return the principal, or null when none was set
     */
    public static Principal getPrincipal() {
        return (Principal) get(PRINCIPAL_KEY);
    }

    /**
     * Sets the principal of the current thread.
     * @param principal the principal the thread works for
     */
    public static void setPrincipal(final Principal principal) {
        ((Map) data.get()).put(PRINCIPAL_KEY, principal);
    }

    /**
     * Returns the value stored under the key for the current thread.
     * @param key name of the value
     * @return the value, or null when none is stored
     */
    public static Object get(final String key) {
        return ((Map) data.get()).get(key);
    }
}
