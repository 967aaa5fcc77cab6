/*
 * Configuration built on BaseConfig with its own request, response and error types. It rejects
 * five property names as unknown before the base check runs. Chunk progress and row events are
 * forwarded to the node when that node is a ProgressListener, and dropped otherwise.
 */
package LormeTro;

import java.util.Vector;

public class TransferConfig extends BaseConfig<RequestConfig, ResponseConfig, ErrorConfig>
{
    private Vector items = new Vector();
    private Vector chunks = new Vector();
    private Vector queue = new Vector();
    private ProgressListener listener = null;

    public TransferConfig(Object node, Object outputSettings)
    {
        super(node, outputSettings, 7);

        // The listener is taken from the node only here, so it stays null when the node is
        // anything else.
        if (node instanceof ProgressListener)
        {
            listener = (ProgressListener) node;
        }
    }


    @Override
    protected RequestConfig createRequest()
    {
        return new RequestConfig();
    }


    @Override
    protected ResponseConfig createResponse()
    {
        return new ResponseConfig();
    }


    @Override
    protected ErrorConfig createError()
    {
        return new ErrorConfig();
    }


    @Override
    protected Vector getItems()
    {
        // Each list getter recreates its list when the field is null, so callers never receive
        // null.
        if (items == null)
        {
            items = new Vector();
        }

        return items;
    }


    @Override
    protected Vector getChunks()
    {
        if (chunks == null)
        {
            chunks = new Vector();
        }

        return chunks;
    }


    @Override
    protected Vector getQueue()
    {
        if (queue == null)
        {
            queue = new Vector();
        }

        return queue;
    }


    @Override
    protected String checkProperty(ConfigKey property) throws ValidationException
    {
        // These five names are rejected with code 202 as unknown before the base class sees them.
        // Every other name goes on to the base check.
        if (property.matches("EnableTransferAcceleration") || property.matches("UseTransferAcceleration") || property.matches("ProductToken") || property.matches("UserToken") || property.matches("UseServerSideEncryption"))
        {
            throw new ValidationException(202, "Unknown config property name \"" + property.getName() + "\".");
        }
        else
        {
            return super.checkProperty(property);
        }
    }


    @Override
    public void onChunkProgress(int chunkID, int transferedBytes, boolean[] transferedFlags)
    {
        // With no listener, progress reports are silently ignored.
        if (listener != null)
        {
            listener.onChunkProgress(chunkID, transferedBytes, transferedFlags);
        }
    }


    @Override
    public void onRowEvent(int eventID, String rowTable, String rowSchema, long rowID, String description, String extra, String eventDetails)
    {
        if (listener != null)
        {
            listener.onRowEvent(eventID, rowTable, rowSchema, rowID, description, extra, eventDetails);
        }
    }
}
