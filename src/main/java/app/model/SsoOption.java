/*
 * Holds one single-sign-on option as five immutable public fields, two internal and two client
 * names and ids plus an update time, and carries them across a Parcel. writeToParcel writes the
 * four strings and then the long in a fixed order. CREATOR reads them back in that same order, so
 * the two must change together.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A single-sign-on option.
 */
public final class SsoOption implements Parcelable {

    public final String internalIdpName;

    public final String internalIdpId;

    public final String clientIdpName;

    public final String clientIdpId;

    public final long updateTime;

    /**
     * Leaves all four strings null and updateTime 0.
     */
    public SsoOption() {
        this(null, null, null, null, 0L);
    }

    public SsoOption(String internalIdpName, String internalIdpId,
                     String clientIdpName, String clientIdpId, long updateTime) {

        this.internalIdpName = internalIdpName;
        this.internalIdpId = internalIdpId;
        this.clientIdpName = clientIdpName;
        this.clientIdpId = clientIdpId;
        this.updateTime = updateTime;
    }

    // region Parcelable
    public static final Parcelable.Creator<SsoOption> CREATOR = new Parcelable.Creator<SsoOption>() {
        @Override
        public SsoOption createFromParcel(Parcel in) {
            // proIdpName and proIdpId fill the internal fields, and subIdpName and subIdpId fill
            // the client fields, matching the write order.
            final String proIdpName = in.readString();
            final String proIdpId = in.readString();
            final String subIdpName = in.readString();
            final String subIdpId = in.readString();
            final long updateTime = in.readLong();
            return new SsoOption(proIdpName, proIdpId, subIdpName, subIdpId, updateTime);
        }

        @Override
        public SsoOption[] newArray(int size) {
            return new SsoOption[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.internalIdpName);
        dest.writeString(this.internalIdpId);
        dest.writeString(this.clientIdpName);
        dest.writeString(this.clientIdpId);
        dest.writeLong(this.updateTime);
    }
    // endregion

    // region Object
    @Override
    public String toString() {
        // Lists the client fields before the internal ones; this order is independent of the
        // Parcel order.
        return "SsoOption{" +
                "clientIdpName='" + clientIdpName + '\'' +
                ", clientIdpId='" + clientIdpId + '\'' +
                ", internalIdpName='" + internalIdpName + '\'' +
                ", internalIdpId='" + internalIdpId + '\'' +
                ", updateTime=" + updateTime +
                '}';
    }
    // endregion Object
}
