/*
 * Holds a selectable key/value pair as plain fields with no validation.
 */
package app.model;

public class KeyValueItem{
    private String key;
    private String value;
    /**
     * Starts false and changes only through setSelected.
     */
    private boolean selected;

    public String getValue(){
        return value;
    }

    public String getKey(){
        return key;
    }

    public boolean isSelected(){
        return selected;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }

    public void setValue(String value){
        this.value = value;
    }

    public void setKey(String key){
        this.key = key;
    }
}
