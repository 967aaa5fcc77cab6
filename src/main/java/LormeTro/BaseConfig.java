/*
 * Keeps named string properties, and lazily creates one request, one response and one error object
 * per configuration through the subclass's factory methods. setProperty passes each name through
 * checkProperty, which a subclass can override to rename or reject it; the name it returns becomes
 * the map key. Each part is made on its first get and then reused.
 */
package LormeTro;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A configuration of named properties, each checked before it is kept, and of request, response
 * and error parts made by the subclass.
 */
public abstract class BaseConfig<Q, R, E> implements ProgressListener
{
    protected final Object node;
    protected final Object outputSettings;
    protected final int type;
    /**
     * Insertion order is kept; getProperty looks names up exactly and case-sensitively, even
     * though ConfigKey.matches ignores case.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();
    private Q request;
    private R response;
    private E error;

    protected BaseConfig(Object node, Object outputSettings, int type)
    {
        this.node = node;
        this.outputSettings = outputSettings;
        this.type = type;
    }

    protected abstract Q createRequest();

    protected abstract R createResponse();

    protected abstract E createError();

    protected abstract Vector getItems();

    protected abstract Vector getChunks();

    protected abstract Vector getQueue();

    /** Gives the name to keep the property under, or refuses it. */
    protected String checkProperty(ConfigKey property) throws ValidationException
    {
        return property.getName();
    }

    public void setProperty(String name, String value) throws ValidationException
    {
        // A ValidationException from checkProperty leaves the map unchanged; a repeated name
        // replaces the old value.
        properties.put(checkProperty(new ConfigKey(name)), value);
    }

    public String getProperty(String name)
    {
        return properties.get(name);
    }

    public Q getRequest()
    {
        if (request == null)
        {
            // If createRequest returns null, the next call to getRequest tries again; the same
            // holds for the response and the error.
            request = createRequest();
        }
        return request;
    }

    public R getResponse()
    {
        if (response == null)
        {
            response = createResponse();
        }
        return response;
    }

    public E getError()
    {
        if (error == null)
        {
            error = createError();
        }
        return error;
    }
}
