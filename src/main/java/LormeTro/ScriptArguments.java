/*
 * A map of named values, copied at construction and kept in the source map's iteration order.
 */
package LormeTro;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named values a script is run with, copied from its event.
 */
public class ScriptArguments extends LinkedHashMap<String, Object>
{
    public ScriptArguments(Map<String, Object> params)
    {
        super(params);
    }
}
