package LormeTro;

/**
 * The request part of a configuration.
 */
public class RequestConfig
{
}
