/*
 * A mutable record of a script request; the constructor does not set target, so it stays null
 * until assigned.
 */
package LormeTro;

/**
 * A queued request to run the script of the given name.
 */
public class ScriptEvent
{
    public String name;
    public EventParams arguments;
    public Object data;
    public EventParams input;
    public EventParams output;
    public Object target;

    public ScriptEvent(String name, EventParams arguments, Object data, EventParams input, EventParams output)
    {
        this.name = name;
        this.arguments = arguments;
        this.data = data;
        this.input = input;
        this.output = output;
    }
}
