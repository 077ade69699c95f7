/*
 * Returns a new list holding, in their original order, the board user groups from the input whose
 * type is not 100.
 */
package app.util2;

import app.model.BoardUserGroup;

import java.util.ArrayList;
import java.util.List;

public class ItemFilterUtils {

    public static List<BoardUserGroup> excludeType100(List<BoardUserGroup> itemList) {
        List<BoardUserGroup> fileredList = new ArrayList<>();
        // The input list must be non-null; it is read but never modified.
        for (BoardUserGroup item : itemList) {
            int type = item.getType();
            if(type!=100)
                fileredList.add(item);
        }
        return fileredList;
    }
}
