/*
 * Holds a file's object id and id for parceling, together with a flag that marks it as a sign
 * file. It converts back to either a File2 or a SignatureFile, each built fresh from the same two
 * ids.
 */
package com.belrazo.binder.ui.vo;

import app.model.File2;
import app.model.SignatureFile;

import org.parceler.Parcel;

@Parcel
public class BinderFileVO extends EntityVO {

    public static final String NAME = "BinderFileVO";

    /**
     * Defaults to false. copyFrom never touches it, so a reused VO keeps whatever flag it had
     * before.
     */
    private boolean mIsSignFile = false; /* indicate this file is sign file */

    public void copyFrom(File2 file) {
        setObjectId(file.getObjectId());
        setItemId(file.getId());
    }

    public boolean isSignFile() {
        return mIsSignFile;
    }

    public void setSignFile(boolean isSignFile) {
        mIsSignFile = isSignFile;
    }

    public File2 toBinderFile() {
        File2 file = new File2();
        file.setObjectId(getObjectId());
        file.setId(getItemId());
        return file;
    }

    /**
     * Copies the same two ids as toBinderFile; the sign flag is neither checked nor carried over.
     */
    public SignatureFile toSignatureFile() {
        SignatureFile file = new SignatureFile();
        file.setObjectId(getObjectId());
        file.setId(getItemId());
        return file;
    }

}
