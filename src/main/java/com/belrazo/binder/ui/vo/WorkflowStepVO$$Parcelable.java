/*
 * Moves a WorkflowStepVO through an Android Parcel as an identity int, its milestone flag, its
 * item id and its object id, in that order. writeToParcel and CREATOR.createFromParcel each start
 * a fresh IdentityCollection and delegate to the static write and read. These track instances by
 * int id, so a repeated instance is sent as its id alone and read back as the same object. Any
 * change to the field order must be made in write and read together.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

import android.os.Parcel;
import android.os.Parcelable;

public class WorkflowStepVO$$Parcelable
    implements Parcelable, ParcelWrapper<com.belrazo.binder.ui.vo.WorkflowStepVO> {

  private com.belrazo.binder.ui.vo.WorkflowStepVO workflowStepVO$$0;

  public static final Parcelable.Creator<WorkflowStepVO$$Parcelable> CREATOR
      = new Parcelable.Creator<WorkflowStepVO$$Parcelable>() {
    @Override
    public WorkflowStepVO$$Parcelable createFromParcel(Parcel parcel$$2) {
      // A fresh IdentityCollection for each top-level read keeps identity tracking within this parcel.
      return new WorkflowStepVO$$Parcelable(read(parcel$$2, new IdentityCollection()));
    }

    @Override
    public WorkflowStepVO$$Parcelable[] newArray(int size) {
      return new WorkflowStepVO$$Parcelable[size];
    }
  };

  public WorkflowStepVO$$Parcelable(com.belrazo.binder.ui.vo.WorkflowStepVO workflowStepVO$$2) {
    workflowStepVO$$0 = workflowStepVO$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$0, int flags) {
    write(workflowStepVO$$0, parcel$$0, flags, new IdentityCollection());
  }

  public static void write(com.belrazo.binder.ui.vo.WorkflowStepVO workflowStepVO$$1, Parcel parcel$$1, int flags, IdentityCollection parcelContext$$) {
    int identity$$ = parcelContext$$.getKey(workflowStepVO$$1);
    if (identity$$ != -1) {
      parcel$$1.writeInt(identity$$);
    } else {
      parcel$$1.writeInt(parcelContext$$.put(workflowStepVO$$1));
      // The flag goes out as the int 1 for true and 0 for false, ahead of the two strings.
      parcel$$1.writeInt(workflowStepVO$$1.isMilestone() ? 1 : 0);
      parcel$$1.writeString(workflowStepVO$$1.getItemId());
      parcel$$1.writeString(workflowStepVO$$1.getObjectId());
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public com.belrazo.binder.ui.vo.WorkflowStepVO getParcel() {
    return workflowStepVO$$0;
  }

  public static com.belrazo.binder.ui.vo.WorkflowStepVO read(Parcel parcel$$3, IdentityCollection parcelContext$$1) {
    int id$$ = parcel$$3.readInt();
    if (parcelContext$$1.containsKey(id$$)) {
      if (parcelContext$$1.isReserved(id$$)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and"
        + " deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or"
        + " @ParcelFactory.");
      }
      return (com.belrazo.binder.ui.vo.WorkflowStepVO) parcelContext$$1.get(id$$);
    }
    int reservation$$ = parcelContext$$1.reserve();
    com.belrazo.binder.ui.vo.WorkflowStepVO workflowStepVO$$3;
    com.belrazo.binder.ui.vo.WorkflowStepVO workflowStepVO$$4 = new com.belrazo.binder.ui.vo.WorkflowStepVO();
    parcelContext$$1.put(reservation$$, workflowStepVO$$4);
    // Only the int 1 becomes true; 0 or any other value read here becomes false. This read must
    // stay first, since write puts the flag before the strings.
    workflowStepVO$$4.setMilestone(parcel$$3.readInt() == 1);
    workflowStepVO$$4.setItemId(parcel$$3.readString());
    workflowStepVO$$4.setObjectId(parcel$$3.readString());
    workflowStepVO$$3 = workflowStepVO$$4;
    // Registering under the parcel's id lets a later bare id for this step resolve to this object
    // instead of a new copy.
    parcelContext$$1.put(id$$, workflowStepVO$$3);
    return workflowStepVO$$3;
  }
}
