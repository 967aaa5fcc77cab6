/*
 * Builds the server version from the release level and the server class name, deriving serverType
 * from the class name's prefix and joining both parts for display.
 */
package LormeTro;

final class VersionFactory
{
    private VersionFactory()
    {
    }

    public static Version create(String releaseLevel, String serverClassName)
    {
        return new Version(releaseLevel, serverClassName);
    }

    /** The server's version; serverType 1 is a server that takes SET ENVIRONMENT. */
    public static class Version
    {
        public final int serverType;
        private final String text;

        Version(String releaseLevel, String serverClassName)
        {
            // A class name starting with IDS gives serverType 1. Anything else gives 0, including
            // null, which toString still shows as "null" before the release level.
            serverType = serverClassName != null && serverClassName.startsWith("IDS") ? 1 : 0;
            text = serverClassName + " " + releaseLevel;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }
}
