package LormeTro;

import java.util.LinkedHashMap;

/**
 * Named values of an event.
 */
public class EventParams extends LinkedHashMap<String, Object>
{
}
