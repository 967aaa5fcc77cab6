/*
 * Keeps one process-wide set of enabled feature numbers in a concurrent set, so threads may enable
 * and check features at the same time. Nothing here removes a number once it is added.
 */
package LormeTro;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The feature numbers the caller has switched on.
 */
final class Features
{
    private static final Set<Integer> enabled = ConcurrentHashMap.newKeySet();

    private Features()
    {
    }

    public static void enable(int feature)
    {
        enabled.add(feature);
    }

    public static boolean isEnabled(int feature)
    {
        return enabled.contains(feature);
    }
}
