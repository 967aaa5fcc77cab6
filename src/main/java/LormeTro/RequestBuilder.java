/*
 * Fetches one URL with the JDK's HttpURLConnection and returns the whole response body; setUrl
 * must be called before download.
 */
package LormeTro;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP GET of one URL.
 */
public class RequestBuilder
{
    private String url;
    private int sessionId;

    public RequestBuilder(Object owner, Object context)
    {
    }

    public void setSessionId(int sessionId)
    {
        this.sessionId = sessionId;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * The body of the answer; a non-2xx status is an IOException.
     */
    public byte[] download() throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            // getResponseCode sends the request, a GET by default, and any status outside 200 to
            // 299 fails before the body is read.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299)
            {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream())
            {
                return in.readAllBytes();
            }
        }
        finally
        {
            // Runs on every path, including the status failure.
            connection.disconnect();
        }
    }
}
