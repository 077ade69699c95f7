/*
 * Describes one annotation tag or bubble: whether it is a bubble, a voice tag or a text tag,
 * whether it is flipped, its resource index, text and voice path, along with the font fields it
 * inherits from AnnotationModelBase. generateId packs the type, resource index and flip into an id
 * string, and parseId unpacks them again, so both must keep the same format. updateChangedFrom
 * compares this instance with another to set a private changed flag, and the Parcel constructor
 * and writeToParcel move all fields, inherited font fields included, in one matching order.
 */
package com.belrazo.binder.ui.annotation.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class BubbleTagData extends AnnotationModelBase implements Parcelable {

    public boolean bubble;
    // default is not voice
    public boolean voice;
    // flip or not
    public boolean flip;

    public int resId;
    public int resIndex;

    public String textString;
    public String voicePath;

    public String id;

    /**
     * Starts as true, so a fresh instance counts as changed until updateChangedFrom runs.
     */
    private boolean changed = true;

    public BubbleTagData(boolean bubble) {
        this.bubble = bubble;
    }

    /**
     * Sets the changed flag by comparing this object with another: a different voice path, index,
     * text or flip sets it. A null argument leaves the flag unchanged.
     */
    public void updateChangedFrom(BubbleTagData data){
        if(data == null){
            return;
        }

        if(data.voicePath != null){
            // This step assigns rather than ORs, so it resets the flag from the voice path alone;
            // the later checks can only turn it on. Equal voice paths with different text: false
            // here, then true at the text check.
            changed = !data.voicePath.equals(voicePath);
        } else {
            changed = voicePath != null;
        }


        if(data.resIndex != resIndex){
            changed = true;
        }


        if(data.textString != null){
            // Two null texts count as equal; a null on only one side counts as changed.
            changed |= !data.textString.equals(textString);
        } else {
            changed |= textString != null;
        }

        changed |= data.flip != flip;

    }

    public void generateId() {
        if (!bubble) {
            // Format is type_resIndex_flip_uuid. Example: voice true, resIndex 3, flip true gives
            // "audioTag_3_1_" plus a random UUID; voice false gives "textTag".
            id = String.format("%s_%d_%d_%s", voice ? "audioTag" : "textTag", resIndex, flip ? 1 : 0, UUID.randomUUID());
        } else {
            // Bubbles always record 0 for the flip part, whatever the flip field holds.
            id = String.format("%s_%d_%d_%s", "audioBubble", resIndex, 0, UUID.randomUUID());
        }
    }

    public void parseId() {
        if(id != null){
            // A UUID uses hyphens, not underscores, so the first three parts are always type,
            // index and flip. An id with fewer than three parts or a non-numeric index throws
            // here.
            String[] ids = id.split("_");
            // A "textTag" id leaves both bubble and voice false, which is how a text tag is told
            // apart.
            bubble = ids[0].equals("audioBubble");
            voice = ids[0].equals("audioTag");
            resIndex = Integer.parseInt(ids[1]);
            flip = ids[2].equals("1");
        }
    }

    @Override
    public String toString() {
        return "BubbleTagData{" +
                "mIsBubble=" + bubble +
                ", mIsVoice=" + voice +
                ", mResId=" + resId +
                ", mResIndex=" + resIndex +
                ", mIsFlip=" + flip +
                ", mTextString='" + textString + '\'' +
                ", mVoicePath='" + voicePath + '\'' +
                ", mId='" + id + '\'' +
                ", mFontName='" + fontName + '\'' +
                ", mAlign='" + align + '\'' +
                ", mIsFontBold=" + fontBold +
                ", mIsFontItalic=" + fontItalic +
                ", mOutlineColor=" + outlineColor +
                ", mFontColor=" + fontColor +
                ", mFontSize=" + fontSize +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in the Parcel constructor must match this write order exactly; booleans
        // go out as bytes 1 or 0.
        dest.writeByte(this.bubble ? (byte) 1 : (byte) 0);
        dest.writeByte(this.voice ? (byte) 1 : (byte) 0);
        dest.writeByte(this.flip ? (byte) 1 : (byte) 0);
        dest.writeByte(this.fontBold ? (byte) 1 : (byte) 0);
        dest.writeByte(this.fontItalic ? (byte) 1 : (byte) 0);
        dest.writeInt(this.resId);
        dest.writeInt(this.resIndex);
        // writeValue keeps a null colour distinct from a colour value, which writeInt could not;
        // the constructor reads each back as Integer or null.
        dest.writeValue(this.fontColor);
        dest.writeValue(this.outlineColor);
        dest.writeString(this.textString);
        dest.writeString(this.voicePath);
        dest.writeString(this.id);
        dest.writeString(this.fontName);
        dest.writeString(this.align);
        dest.writeFloat(this.fontSize);
    }

    public BubbleTagData(Parcel in) {
        this.bubble = in.readByte() != 0;
        this.voice = in.readByte() != 0;
        this.flip = in.readByte() != 0;
        this.fontBold = in.readByte() != 0;
        this.fontItalic = in.readByte() != 0;
        this.resId = in.readInt();
        this.resIndex = in.readInt();
        this.fontColor = (Integer) in.readValue(null);
        this.outlineColor = (Integer) in.readValue(null);
        this.textString = in.readString();
        this.voicePath = in.readString();
        this.id = in.readString();
        this.fontName = in.readString();
        this.align = in.readString();
        this.fontSize = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BubbleTagData> CREATOR = new Creator<BubbleTagData>() {
        @Override
        public BubbleTagData createFromParcel(Parcel source) {
            return new BubbleTagData(source);
        }

        @Override
        public BubbleTagData[] newArray(int size) {
            return new BubbleTagData[size];
        }
    };
}
