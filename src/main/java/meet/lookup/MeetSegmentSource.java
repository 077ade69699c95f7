/*
 * Declares one operation that computes a long array from three paths, three timestamps and a flag.
 */
package meet.lookup;

/**
 * Interface to access Meet segment.
 */
public interface MeetSegmentSource {

    long[] computeSegments(String audioPath, String streamPath, String segmentsPath, long startTimestamp, long completeTimestamp, long finalEndTimestamp, boolean audioCollectedFlag);
}
