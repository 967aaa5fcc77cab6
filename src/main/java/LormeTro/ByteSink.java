/*
 * Callback that receives encoded bytes in chunks as buffer, offset and length.
 */
package LormeTro;

/**
 * Takes the bytes a StringEncoder pushes out.
 */
public interface ByteSink
{
    void write(byte[] buf, int off, int len) throws Exception;
}
