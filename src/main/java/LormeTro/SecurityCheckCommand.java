/*
 * Plain mutable fields set by the caller; nothing is validated here.
 */
package LormeTro;

/** The parameters of an ACCSEC command. */
public class SecurityCheckCommand
{
    public int securityMechanism;
    public String databaseName;
    public byte[] securityToken;
    public int encryptionAlgorithm;
}
