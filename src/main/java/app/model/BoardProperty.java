package app.model;

import java.util.List;

/**
 * A property of a board (workspace): a named text (type 10) or a choice from a list of options
 * (type 20). The value can be edited locally; once set it is held here and marked modified until
 * it is saved.
 */
public class BoardProperty extends EntityBase {
    private String editedValue;

    public BoardProperty(String objectId, String id) {
        super(objectId, id);
    }

    public String getName() {
        return super.getString("name");
    }

    public int getType() {
        return super.getInt("type");
    }

    public List<String> getOptions() {
        return super.getStringList("options");
    }

    public String getValue() {
        if (editedValue != null) {
            return editedValue;
        }
        String value = super.getString("value");
        return value == null ? "" : value;
    }

    public void setValue(String value) {
        this.editedValue = value;
    }

    /**
     * True when the value set here differs from the stored one.
     */
    public boolean isModified() {
        if (editedValue == null) {
            return false;
        }
        String stored = super.getString("value");
        return !editedValue.equals(stored == null ? "" : stored);
    }


    /**
     * The sequence of the org (group) property this board property was made from; a property read
     * from the org itself is its own sequence.
     */
    public long getGroupSequence() {
        long groupSequence = super.getLong2("group_sequence");
        return groupSequence != 0 ? groupSequence : super.getLong2("sequence");
    }
}
