/*
 * An EntityBase that holds a list of child nodes, which starts empty.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class TreeEntity extends EntityBase {

    private List<TreeEntity> children = new ArrayList<>();

}
