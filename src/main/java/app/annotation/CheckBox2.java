package app.annotation;

/**
 * A sign field that is checked or not (check box, radio button).
 */
public abstract class CheckBox2 extends ImageElement {

    public abstract boolean isChecked();

    public abstract void setChecked(boolean checked);

    /**
     * Marks the field checked by the signer's own tap (it then stays as the signer set it).
     */
    public abstract void setForceChecked(boolean forceChecked);
}
