/*
 * Holds one emoji as a string, built from a char, a string or a Unicode code point, and uses only
 * that string for equality and hashing. ofType maps the category numbers 1 to 5 to static arrays
 * held by other classes. The type and character fields travel through parcels, but no constructor
 * or factory here sets them, so outside the parcel path they stay 0.
 */
package com.belrazo.binder.ui.emoji;

import android.os.Parcel;
import android.os.Parcelable;

public class Emojicon implements Parcelable {

    public static final Parcelable.Creator<Emojicon> CREATOR = new Parcelable.Creator<Emojicon>() {
        @Override
        public Emojicon createFromParcel(Parcel source) {
            return new Emojicon(source);
        }

        @Override
        public Emojicon[] newArray(int size) {
            return new Emojicon[size];
        }
    };

    private int type;
    private char character;
    private String emoji;

    public Emojicon(Parcel source) {
        type = source.readInt();
        // The char is written as an int and narrowed back to char here.
        character = (char) source.readInt();
        emoji = source.readString();
    }

    /**
     * Used only by the static factories, which set just the emoji field.
     */
    private Emojicon() {
    }

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public static Emojicon fromChar(char emojiChar) {
        Emojicon emoji = new Emojicon();
        emoji.emoji = Character.toString(emojiChar);
        return emoji;
    }

    public static Emojicon fromString(String emojiString) {
        Emojicon emoji = new Emojicon();
        emoji.emoji = emojiString;
        return emoji;
    }

    public static Emojicon fromCodePoint(int codePoint) {
        Emojicon emoji = new Emojicon();
        emoji.emoji = codePointToString(codePoint);
        return emoji;
    }

    public static Emojicon[] ofType(int type) {
        switch (type) {
            case 1:
                return EmojiPeople.DATA;
            case 2:
                return EmojiNature.DATA;
            case 3:
                return EmojiObjects.DATA;
            case 4:
                return EmojiPlaces.DATA;
            case 5:
                return EmojiSymbols.DATA;
            default:
                // Any number outside 1 to 5 throws instead of returning an empty array.
                throw new IllegalArgumentException("Invalid emojicon type: " + type);
        }
    }

    public static final String codePointToString(int codePoint) {
        // A code point in the Basic Multilingual Plane fits in one char; a supplementary one such
        // as 0x1F600 has charCount 2 and becomes a surrogate pair of two chars.
        return Character.charCount(codePoint) == 1 ? String.valueOf((char) codePoint) :
                new String(Character.toChars(codePoint));
    }

    public String getEmoji() {
        return emoji;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances are equal when their emoji strings match, whatever their type and
        // character.
        return o instanceof Emojicon && emoji.equals(((Emojicon) o).emoji);
    }

    @Override
    public int hashCode() {
        return emoji.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor: type, then
        // character, then emoji.
        dest.writeInt(type);
        dest.writeInt(character);
        dest.writeString(emoji);
    }

}
