/*
 * A plain holder for the reply's message and security token.
 */
package LormeTro;

/** ACCSECRD: the server's DH public key. */
public class SecurityReply
{
    public String message;
    public byte[] securityToken;
}
