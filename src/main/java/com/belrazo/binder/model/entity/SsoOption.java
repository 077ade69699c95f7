/*
 * An immutable pair of identity-provider name and id, one for the internal side and one for the
 * client side, that can be passed through a Parcel. Any of the four strings may be null, and the
 * no-argument constructor makes all four null.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

public final class SsoOption implements Parcelable {
    //internal
    public final String internalIdpName;
    public final String internalIdpId;
    //client
    public final String clientIdpName;
    public final String clientIdpId;

    public SsoOption() {
        this(null, null, null, null);
    }

    public SsoOption(String internalIdpName, String internalIdpId, String clientIdpName, String clientIdpId) {
        this.internalIdpName = internalIdpName;
        this.internalIdpId = internalIdpId;
        this.clientIdpName = clientIdpName;
        this.clientIdpId = clientIdpId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SsoOption{");
        // The text lists the client fields before the internal ones, which differs from the
        // constructor and parcel order.
        sb.append("clientIdpName='").append(clientIdpName).append('\'');
        sb.append(", clientIdpId='").append(clientIdpId).append('\'');
        sb.append(", internalIdpName='").append(internalIdpName).append('\'');
        sb.append(", internalIdpId='").append(internalIdpId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Parcelable implementation
     */
    public static final Creator<SsoOption> CREATOR = new Creator<SsoOption>() {
        @Override
        public SsoOption createFromParcel(Parcel parcel) {
            // Reads must follow the exact order writeToParcel writes: internal name, internal id,
            // client name, client id. Swapping two would silently exchange their values.
            final String internalIdpName = parcel.readString();
            final String internalIdpId = parcel.readString();
            final String clientIdpName = parcel.readString();
            final String clientIdpId = parcel.readString();
            return new SsoOption(internalIdpName, internalIdpId, clientIdpName, clientIdpId);
        }

        @Override
        public SsoOption[] newArray(int i) {
            return new SsoOption[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null, so unset fields come back from the round trip as null.
        dest.writeString(internalIdpName);
        dest.writeString(internalIdpId);
        dest.writeString(clientIdpName);
        dest.writeString(this.clientIdpId);
    }
}
