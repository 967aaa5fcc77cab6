/*
 * Single-method sink that DrdaOutput.exchange writes a finished request chain to.
 */
package LormeTro;

import java.io.IOException;

public interface DrdaCorrelator
{
    void write(byte[] data, int offset, int len) throws IOException;
}
