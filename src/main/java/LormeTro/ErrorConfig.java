package LormeTro;

/**
 * The error part of a configuration.
 */
public class ErrorConfig
{
}
