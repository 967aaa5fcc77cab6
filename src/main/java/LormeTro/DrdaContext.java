/*
 * Bundles a connection's Properties with the caller's Logger. Every getter reads the same
 * Properties object, including the converter and result settings views, so a change to it shows
 * through all of them.
 */
package LormeTro;

import java.util.Properties;

/**
 * The settings of a connection (DBLocale, Verbosity, DELIMIDENT, host, port, database, user,
 * password, ...) and the logger the caller hands in.
 */
public class DrdaContext
{
    private final Properties properties;
    private final Logger logger;

    public DrdaContext(Properties properties, Logger logger)
    {
        this.properties = properties;
        this.logger = logger;
    }

    public String getProperty(String name)
    {
        return properties.getProperty(name);
    }

    public int getIntProperty(String name, int fallback)
    {
        String value = properties.getProperty(name);
        try
        {
            // Surrounding spaces are trimmed, and a missing or non-numeric value yields fallback;
            // for example, " 50000 " gives 50000 and "abc" gives the fallback.
            return value == null ? fallback : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return fallback;
        }
    }

    public Logger getLogger()
    {
        // May be null, as DrdaExample passes.
        return logger;
    }

    public Properties getConverterSettings()
    {
        return properties;
    }

    public Properties getResultSettings()
    {
        return properties;
    }
}
