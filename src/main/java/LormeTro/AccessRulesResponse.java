/*
 * Plain holder that DdmObject.readExchangeReply fills from an EXCSATRD reply for the caller to
 * read.
 */
package LormeTro;

/** EXCSATRD: the server's names and manager levels, each (code point << 16) | level. */
public class AccessRulesResponse
{
    public String externalName;
    public String serverName;
    public String serverClassName;
    public String serverReleaseLevel;
    public int[] managerLevels;
}
