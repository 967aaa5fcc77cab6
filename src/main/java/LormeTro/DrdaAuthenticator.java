/*
 * Contract for a pluggable security exchange that writes through DrdaOutput and the correlator and
 * reads replies from a ResponseStream.
 */
package LormeTro;

public interface DrdaAuthenticator
{
    void authenticate(DrdaOutput output, ResponseStream reader, DrdaCorrelator correlator, LogWriter log)
            throws Exception;

    void processReply(ResponseStream reader, LogWriter log) throws Exception;
}
