/*
 * Declares meet-id checks: validity, equality of two ids, and normalization.
 */
package meet.lookup;

/**
 * Meet lookup interface.
 */
public interface MeetLookup {

    boolean isValid(String meetId);

    boolean isEqual(String s, String s1);

    String normalize(String meetId);
}
