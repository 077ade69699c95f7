/*
 * Packs a WorkflowMilestoneVO into an Android Parcel and unpacks it again, carrying only its item
 * id and object id after an identity int. CREATOR.createFromParcel and writeToParcel are the entry
 * points Android calls. Each makes a new IdentityCollection and hands it to the static read or
 * write, where the collection lets repeated instances be sent once and shared on the way back.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class WorkflowMilestoneVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.WorkflowMilestoneVO> {

  private com.belrazo.binder.ui.vo.WorkflowMilestoneVO workflowMilestoneVO$$0;

  /**
   * Android requires a creator under this exact field name; newArray returns an array of nulls of
   * the given size.
   */
  public static final Parcelable.Creator<WorkflowMilestoneVO$$Parcelable> CREATOR
      = new Parcelable.Creator<WorkflowMilestoneVO$$Parcelable>() {
    @Override
    public WorkflowMilestoneVO$$Parcelable createFromParcel(Parcel parcel$$2) {
      // A new IdentityCollection on every read, so identity ids only have meaning within one parcel.
      return new WorkflowMilestoneVO$$Parcelable(read(parcel$$2, new IdentityCollection()));
    }

    @Override
    public WorkflowMilestoneVO$$Parcelable[] newArray(int size) {
      return new WorkflowMilestoneVO$$Parcelable[size];
    }
  };

  public WorkflowMilestoneVO$$Parcelable(com.belrazo.binder.ui.vo.WorkflowMilestoneVO workflowMilestoneVO$$2) {
    workflowMilestoneVO$$0 = workflowMilestoneVO$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$0, int flags) {
    write(workflowMilestoneVO$$0, parcel$$0, flags, new IdentityCollection());
  }

  public static void write(com.belrazo.binder.ui.vo.WorkflowMilestoneVO workflowMilestoneVO$$1, Parcel parcel$$1, int flags, IdentityCollection parcelContext$$) {
    int identity$$ = parcelContext$$.getKey(workflowMilestoneVO$$1);
    // For a known instance only its earlier id is written, and no fields follow it in the parcel.
    if (identity$$ != -1) {
      parcel$$1.writeInt(identity$$);
    } else {
      parcel$$1.writeInt(parcelContext$$.put(workflowMilestoneVO$$1));
      parcel$$1.writeString(workflowMilestoneVO$$1.getItemId());
      parcel$$1.writeString(workflowMilestoneVO$$1.getObjectId());
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public com.belrazo.binder.ui.vo.WorkflowMilestoneVO getParcel() {
    return workflowMilestoneVO$$0;
  }

  public static com.belrazo.binder.ui.vo.WorkflowMilestoneVO read(Parcel parcel$$3, IdentityCollection parcelContext$$1) {
    int id$$ = parcel$$3.readInt();
    if (parcelContext$$1.containsKey(id$$)) {
      if (parcelContext$$1.isReserved(id$$)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and"
        + " deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or"
        + " @ParcelFactory.");
      }
      return (com.belrazo.binder.ui.vo.WorkflowMilestoneVO) parcelContext$$1.get(id$$);
    }
    // The slot is reserved and filled with the new, still empty instance before any field is read,
    // so the collection already knows it during the reads.
    int reservation$$ = parcelContext$$1.reserve();
    com.belrazo.binder.ui.vo.WorkflowMilestoneVO workflowMilestoneVO$$3;
    com.belrazo.binder.ui.vo.WorkflowMilestoneVO workflowMilestoneVO$$4 = new com.belrazo.binder.ui.vo.WorkflowMilestoneVO();
    parcelContext$$1.put(reservation$$, workflowMilestoneVO$$4);
    workflowMilestoneVO$$4.setItemId(parcel$$3.readString());
    workflowMilestoneVO$$4.setObjectId(parcel$$3.readString());
    workflowMilestoneVO$$3 = workflowMilestoneVO$$4;
    // Filing the finished object under the id from the parcel is what lets a later bare id resolve
    // to it.
    parcelContext$$1.put(id$$, workflowMilestoneVO$$3);
    return workflowMilestoneVO$$3;
  }
}
