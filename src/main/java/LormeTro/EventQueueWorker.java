/*
 * Drains a shared list of script events on its own thread and runs each one through the session's
 * script executor, in arrival order. The list is both the lock and the wait object, so producers
 * and this worker synchronize on it. An event that fails is turned into an error event and
 * appended to the same list.
 */
package LormeTro;

import java.util.ArrayList;

class EventQueueWorker implements Runnable
{
    private ScriptEngine se;
    private ArrayList<ScriptEvent> events = null;
    public boolean stopped = false;

    public EventQueueWorker(ScriptEngine se, ArrayList<ScriptEvent> events)
    {
        this.se = se;
        this.events = events;
    }

    @Override
    public void run()
    {
        int wait = 0;
        // The worker ends when stopped is set, or after 20 consecutive passes that find the list
        // empty. wait returns to 0 after each executed event. Passes spent sleeping while there is
        // no session or feature 55 is off do not count toward the 20.
        while (!stopped && wait < 20)
        {
            ScriptEvent element = null;
            if (se.getSession() == null || !Features.isEnabled(55))
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (Exception e)
                {
                    // An interrupted sleep ends the worker.
                    break;
                }
            }
            else
            {
                synchronized (events)
                {
                    if (events.size() > 0)
                    {
                        element = events.get(0);
                        // The event is taken under the lock but run after the lock is released, so
                        // producers can add events while it executes.
                        events.remove(0);
                    }
                    else
                    {
                        wait++;
                        ListUtils.await(events, 100);
                    }
                    ListUtils.signalAll(events);
                }
                if (element != null)
                {
                    wait = 0;
                    executeEvent(element);
                }
            }
        }
    }

    public void executeEvent(ScriptEvent evt)
    {
        try
        {
            se.getExecutor(null, null, null, evt.target, 8).execute(evt.name, evt.arguments == null ? null : new ScriptArguments(evt.arguments), evt.data, evt.input == null ? null : new ScriptArguments(evt.input), evt.output == null ? null : new ScriptArguments(evt.output));
        }
        catch (Throwable e)
        {
            // No error event is queued when no error event name is set. Nor is one queued when the
            // failing event is itself the error event, compared ignoring case, so a failing error
            // handler cannot requeue itself forever.
            if (FunctionUtils.isEmpty(ScriptEngine.errorEventName) || evt.name.toLowerCase().equals(ScriptEngine.errorEventName.toLowerCase()))
            {
                return;
            }

            EventParams errorParams = new EventParams();

            errorParams.put("message", "Exception caused when trying to execute the event " + evt.name + ".\n" + TraceUtils.format(e));
            errorParams.put("script", evt.name);
            errorParams.put("type", "error");
            errorParams.put("timestamp", Clock.now());

            ScriptEvent errorEvt = new ScriptEvent(ScriptEngine.errorEventName, errorParams, null, null, null);

            synchronized (events)
            {
                events.add(errorEvt);
                ListUtils.signalAll(events);
            }
        }
    }
}
