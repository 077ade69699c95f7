package app.annotation;

import java.util.UUID;

import app.config.TextTagData;

/**
 * Settings of an annotation tool or of an audio bubble: the text style plus the bubble's shape,
 * its audio and the name that encodes them.
 */
public class Annotation extends TextTagData {

    public boolean bubble;

    public String name;

    public String elementName;

    public int shapeType;

    public int shapeStyle;

    public int iconResId;

    public String audio;

    public String localPath;

    public boolean hidden;

    public boolean compact;

    public boolean fitWidth = true;

    public boolean fitHeight;

    public Annotation(boolean bubble) {
        this.bubble = bubble;
    }

    /**
     * Gives the element a new name of the form kind_shapeType_shapeStyle_uuid.
     */
    public void updateName() {
        elementName = String.format("%s_%d_%d_%s", bubble ? "audioBubble" : "textTag", shapeType, shapeStyle,
                UUID.randomUUID());
        name = elementName;
    }

    /**
     * Reads shape type and style back from the name and sets the layout flags they imply:
     * style 1 is a compact bubble (icon only), style 2 a hidden one.
     */
    public void resetDefaults() {
        elementName = name;
        if (name != null) {
            String[] parts = name.split("_");
            if (parts.length >= 3) {
                bubble = "audioBubble".equals(parts[0]);
                try {
                    shapeType = Integer.parseInt(parts[1]);
                    shapeStyle = Integer.parseInt(parts[2]);
                } catch (NumberFormatException ignored) {
                    shapeType = 0;
                    shapeStyle = 0;
                }
            }
        }
        compact = shapeStyle == 1;
        hidden = shapeStyle == 2;
        fitWidth = !compact && !hidden;
        fitHeight = compact;
    }
}
