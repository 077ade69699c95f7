/*
 * Shortens a title at the first ".." or "…" it contains. It then removes one trailing dot and any
 * trailing ')' that have no matching '(', repeating until nothing changes.
 */
package app.common;

public class StringTrimmer {

    public static String truncateTitle(String title) {
        String subTitle;
        int truncateIndex = title.indexOf("..");
        if (truncateIndex > 0) {
            subTitle = title.substring(0, truncateIndex);
        } else {
            subTitle = title;
        }

        // The ellipsis cut is taken from the full title and overrides the ".." cut; a match at
        // index 0 is ignored in both cases.
        truncateIndex = title.indexOf("…");
        if (truncateIndex > 0) {
            subTitle = title.substring(0, truncateIndex);
        }

        subTitle = stripTrailingParentheses(subTitle);
        return subTitle;
    }

    private static String stripTrailingParentheses(String input) {
        if (input.endsWith(".")) {
            input = input.substring(0, input.length() - 1);
        }
        if (input.endsWith(")")) {
            char[] temp = input.toCharArray();
            int openCount = 0, closeCount = 0, adjacentCloseCount = 0;
            boolean isAdjacent = true;
            for (int i = temp.length - 1; i >= 0; i--) {
                if (temp[i] == ')') {
                    closeCount++;
                    if (isAdjacent) {
                        adjacentCloseCount++;
                    }
                } else {
                    isAdjacent = false;
                }
                if (temp[i] == '(') {
                    openCount++;
                }
            }
            // Removes the surplus of ')' over '(', but never more than the run of ')' at the end.
            // "Report (draft))" loses one and becomes "Report (draft)", which the recursive call
            // finds balanced.
            if ((closeCount - openCount) > 0) {
                int diff = closeCount - openCount;
                if (diff > adjacentCloseCount) {
                    diff = adjacentCloseCount;
                }
                input = input.substring(0, input.length() - diff);

                return stripTrailingParentheses(input);
            }
        }
        return input;
    }
}
