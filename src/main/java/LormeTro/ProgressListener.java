/*
 * A callback contract with two notifications: byte progress for each chunk and events tied to a
 * table row.
 */
package LormeTro;

/**
 * Told of a transfer's progress.
 */
public interface ProgressListener
{
    void onChunkProgress(int chunkID, int transferedBytes, boolean[] transferedFlags);

    void onRowEvent(int eventID, String rowTable, String rowSchema, long rowID, String description, String extra, String eventDetails);
}
