/*
 * Mutable public fields with no logic. Each starts at null or 0 until the code that handles the
 * replies sets it, so a level or CCSID of 0 can also mean it was never set.
 */
package LormeTro;

/**
 * What a session knows of itself and of the server: the locale, and what the server's replies
 * to EXCSAT and ACCRDB told (names, manager levels, product id and CCSIDs).
 */
public class ConnectionState
{
    public String locale;
    public String externalName;
    public String serverName;
    public String serverClassName;
    public String serverReleaseLevel;
    public int securityManagerLevel;
    public int agentLevel;
    public int tcpIpLevel;
    public int sqlamLevel;
    public int rdbLevel;
    public int unicodeManagerLevel;
    public String productId;
    public int singleByteCcsid;
    public int doubleByteCcsid;
    public int mixedByteCcsid;
    public int xmlCcsid;
}
