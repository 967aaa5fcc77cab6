/*
 * Keeps a session object and a registry of scripts by name. getExecutor binds a target, and each
 * Executor.execute looks up the script in the engine at call time and runs it with that target.
 * Registration and lookup share the engine's lock.
 */
package LormeTro;

import java.util.Map;
import java.util.TreeMap;

/**
 * Holds a session and the scripts the caller registers by name (in any case).
 */
public class ScriptEngine
{
    /** The name of the event queued when an event fails; none when empty. */
    public static String errorEventName;

    private final Object session;
    /**
     * Keys ignore case, so registering "Load" after "load" replaces the earlier script.
     */
    private final Map<String, Script> scripts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public ScriptEngine(Object session)
    {
        this.session = session;
    }

    public Object getSession()
    {
        return session;
    }

    public synchronized void register(String name, Script script)
    {
        scripts.put(name, script);
    }

    private synchronized Script find(String name) throws DrdaException
    {
        Script script = scripts.get(name);
        if (script == null)
        {
            throw new DrdaException("ScriptEngine", "No script named \"" + name + "\".");
        }
        return script;
    }

    public Executor getExecutor(Object owner, Object context, Object scope, Object target, int mode)
    {
        // Only target is kept. The executor is an inner class, so scripts registered later are
        // still found.
        return new Executor(target);
    }

    /** A script, run with its event's target and values. */
    public interface Script
    {
        void run(Object target, ScriptArguments arguments, Object data, ScriptArguments input, ScriptArguments output) throws Exception;
    }

    /** Runs scripts by name against one target. */
    public class Executor
    {
        private final Object target;

        Executor(Object target)
        {
            this.target = target;
        }

        public void execute(String name, ScriptArguments arguments, Object data, ScriptArguments input, ScriptArguments output) throws Exception
        {
            find(name).run(target, arguments, data, input, output);
        }
    }
}
