package LormeTro;

/**
 * The response part of a configuration.
 */
public class ResponseConfig
{
}
