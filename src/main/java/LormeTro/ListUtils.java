/*
 * Waits on and wakes a monitor object; the caller must hold its lock, or Object.wait and notifyAll
 * throw IllegalMonitorStateException.
 */
package LormeTro;

/**
 * Waiting and signalling on a list's monitor; the caller holds it.
 */
final class ListUtils
{
    private ListUtils()
    {
    }

    public static void await(Object list, long millis)
    {
        try
        {
            list.wait(millis);
        }
        catch (InterruptedException e)
        {
            // An interrupt ends the wait early; restoring the flag lets callers still see it.
            Thread.currentThread().interrupt();
        }
    }

    public static void signalAll(Object list)
    {
        list.notifyAll();
    }
}
