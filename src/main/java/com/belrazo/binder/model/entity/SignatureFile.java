package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.isdk.callback.ResponseHandler;
import com.belrazo.isdk.protocol.DataNode;
import com.belrazo.isdk.protocol.RpcRequest;
import com.belrazo.isdk.protocol.RpcResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This class represents the signature file.
 */
public class SignatureFile extends BinderFile implements Parcelable {

    // Qualified because Parcelable.Creator shadows the simple name here
    private com.belrazo.binder.model.entity.Creator creator;

    /**
     * Returns the creator of the signature file.
     *
     */
    @Override
    public com.belrazo.binder.model.entity.Creator getCreator() {
        // The cached creator is reused only while its id still matches the stored "creator" id,
        // and is rebuilt when the id changes.
        String id = super.getString("creator");
        if (!d.a.a.a.a.e_2.d(id)) {
            if (creator == null || !d.a.a.a.a.e_2.c(creator.getId(), id)) {
                creator = new com.belrazo.binder.model.entity.Creator();
                creator.setId(id);
                creator.setBinderId(binderId);
            }
        } else {
            // With no creator id, the cache is cleared so a stale creator is never returned.
            creator = null;
        }
        return creator;
    }

    /**
     * Returns the first page
     *
     */
    @Override
    public Page getFirstPage() {
        // Each call sends a new list request, so the first page costs a full round trip.
        List<Page> pages = getPages();
        // Returns null when the list is empty, including when the request did not fill it before
        // returning.
        if (pages.size() > 0) {
            return pages.get(0);
        }
        return null;
    }

    /**
     * Get page count for the document.
     *
     */
    @Override
    public int getPageCount() {
        List<Page> pages = getPages();
        return pages.size();
    }

    /**
     * Get pages for the document.
     *
     */
    @Override
    public List<Page> getPages() {
        // The list is filled by the response callback; it holds results on return only if
        // sendRequest calls the handler before returning.
        final List<Page> pages = new ArrayList<>();
        String id = UUID.randomUUID().toString();
        RpcRequest req = new RpcRequest("RETRIEVE_LIST");
        req.setRequestId(id);
        req.setSessionKey(sessionKey);
        req.setBinderId(binderId);
        req.addParam("property", "pages");
        sdkCore.sendRequest(req, new ResponseHandler() {
            @Override
            public void onResponse(RpcResponse resp, String reqId) {
                if (resp.getStatus() == RpcResponse.Status.SUCCESS) { // Succeed
                    DataNode result = resp.getData();
                    // Null entries are skipped, so the page count can be lower than the number of
                    // entries the server sent.
                    for (DataNode item : result.getList("pages")) {
                        if (item == null) {
                            continue;
                        }
                        // The entry's "id" becomes the page id; it is used as an id even though
                        // the variable is named url.
                        String url = item.getString("id");
                        Page page = new Page();
                        page.setId(url);
                        page.setBinderId(binderId);
                        pages.add(page);
                    }
                }
            }
        });
        return pages;
    }

    @Override
    public boolean isSignatureFile() {
        return true;
    }

    /**
     * Checks whether the signatureFile was marked as deleted.
     *
     * @return <b>true</b> if the signatureFile marked as deleted.
     */
    @Override
    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    /**
     * Returns the converted pdf file of the document with coc.
     */
    public ResourceFile getConvertedPdfWithCoc() {
        String id = getString("converted_pdf_with_coc_resource");
        // A null or empty resource id means no converted file, so null is returned.
        if (id != null && !id.equals("")) {
            ResourceFile file = new ResourceFile();
            file.setId(id);
            file.setBinderId(binderId);
            return file;
        }
        return null;
    }

    /**
     * Returns the pdf file of the document.
     *
     */
    public ResourceFile getConvertedPdf() {
        String id = getString("converted_pdf_resource");
        if (id != null && !id.equals("")) {
            ResourceFile file = new ResourceFile();
            file.setId(id);
            file.setBinderId(binderId);
            return file;
        }
        return null;
    }

    /**
     * Returns the the next pending signee of the signature file. Rather than {@link #getMySignee()}, To know my pending task:
     * <p>
     * 1) If current file is not signed by order and my signee is not signed yet, return my signee;
     * 2) Find out the first not signed signee.
     * </p>
     *
     */
    public Signee getPendingSignee() {
        // When signing is in order, the caller's own signee is skipped and the first unsigned
        // signee in list order is returned.
        if (!isSignedByOrder()) {
            Signee mySignee = getMySignee();
            if (mySignee != null && !mySignee.isSigned()) {
                return mySignee;
            }
        }
        // This list is fetched by a fresh request, so each call of this method costs one round
        // trip.
        List<Signee> signees = getSignees();
        for (Signee signee : signees) {
            if (!signee.isSigned()) {
                return signee;
            }
        }
        return null;
    }

    /**
     * Returns the order number of the signature file.
     */
    public String getOrderNumber() {
        return super.getString("order_number");
    }

    /**
     * Returns the list of signees.
     *
     */
    public List<Signee> getSignees() {
        // Same fill-by-callback rule as getPages: the result may be empty if the response has not
        // arrived.
        final List<Signee> signees = new ArrayList<>();
        RpcRequest req = new RpcRequest("RETRIEVE_LIST");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setSessionKey(sessionKey);
        req.setBinderId(binderId);
        req.addParam("property", "signee");
        sdkCore.sendRequest(req, new ResponseHandler() {
            @Override
            public void onResponse(RpcResponse resp, String reqId) {
                if (resp.getStatus() == RpcResponse.Status.SUCCESS) { // Succeed
                    DataNode result = resp.getData();
                    for (DataNode item : result.getList("signee")) {
                        if (item == null) {
                            continue;
                        }
                        String signeeId = item.getString("id");
                        Signee signee = new Signee();
                        signee.setId(signeeId);
                        signee.setBinderId(binderId);
                        signees.add(signee);
                    }
                }
            }
        });
        return signees;
    }

    /**
     * Returns the list of signed signees.
     */
    public List<Signee> getSignedSignees() {
        List<Signee> results = new ArrayList<>();
        List<Signee> signees = getSignees();
        for (Signee signee : signees) {
            // A signee counts as signed here if it has signed at least once, which is not the same
            // as isSigned.
            if (signee.getSignedCount() > 0) {
                results.add(signee);
            }
        }
        return results;
    }

    /**
     * Get status of the signature file.
     *
     * @return status of the signature file.
     */
    public int getStatus() {
        return super.getInt("status");
    }

    public boolean isCompleted() {
        // Status 40 is the only value treated as completed.
        return getStatus() == 40;
    }

    public boolean isDeclined() {
        // Status 30 is the only value treated as declined.
        return getStatus() == 30;
    }

    public boolean isSignedByOrder() {
        return super.getBoolean("sign_by_order");
    }

    /**
     * Returns the signee of the signature file which is belong to myself.
     *
     */
    public Signee getMySignee() {
        String id = super.getString("my_signee");
        Signee mySignee = null;
        // Returns null when the "my_signee" id is empty.
        if (!d.a.a.a.a.e_2.d(id)) {
            mySignee = new Signee();
            mySignee.setId(id);
            mySignee.setBinderId(binderId);
        }
        return mySignee;
    }

    @Override
    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    @Override
    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    @Override
    public String getName() {
        return super.getString("name");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the id and binder id go into the parcel; any other state is loaded again after
        // unparceling. The order must match createFromParcel.
        out.writeString(getId());
        out.writeString(getBinderId());
    }

    public static final Parcelable.Creator<SignatureFile> CREATOR = new Parcelable.Creator<SignatureFile>() {
        @Override
        public SignatureFile createFromParcel(Parcel in) {
            String id = in.readString();
            String binderId = in.readString();
            SignatureFile file = new SignatureFile();
            file.setId(id);
            file.setBinderId(binderId);
            return file;
        }

        @Override
        public SignatureFile[] newArray(int size) {
            return new SignatureFile[size];
        }
    };

}
