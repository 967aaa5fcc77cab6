/*
 * Holds the parsed SECCHKRM fields that DdmObject.readAccessReply fills in.
 */
package LormeTro;

/** SECCHKRM: status is SECCHKCD, message the diagnostic text or null. */
public class AccessReply
{
    public int status;
    public String message;
}
