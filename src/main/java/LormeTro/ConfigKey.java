/*
 * Wraps a property name, compares it with another name ignoring case, and returns it unchanged.
 */
package LormeTro;

/**
 * The name of a configuration property; names match in any case.
 */
public class ConfigKey
{
    private final String name;

    public ConfigKey(String name)
    {
        this.name = name;
    }

    public boolean matches(String other)
    {
        // A null other gives false; a null name throws NullPointerException.
        return name.equalsIgnoreCase(other);
    }

    public String getName()
    {
        return name;
    }
}
