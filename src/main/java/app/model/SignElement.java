/*
 * Models a signature field on a page. Its signee is built from a stored id, and whether it can be
 * signed or is pending is worked out once from the SVG tag and cached. The signed and signNow
 * values are local flags set by callers, separate from the server's is_signed. The later getters
 * are aliases over the tag type, the tag text and the signee.
 */
package app.model;

import android.text.TextUtils;

import app.annotation.SvgElement;

import java.util.List;
import java.util.Objects;

import svg.Queries;

public class SignElement extends BinderElement {
    private SigningTask signee;
    /**
     * Each checked flag marks its value as computed, so the SVG tag is parsed at most once for
     * each question per instance.
     */
    private boolean pending = false;
    private boolean pendingChecked = false;
    private boolean canSign = false;
    private boolean canSignChecked = false;
    private boolean signed = false;

    /**
     * Rebuilds the signee only when the stored id changes, and returns null with the cache dropped
     * when the id is empty.
     */
    public SigningTask getSignee() {
        String signeeId = super.getString("element_signature_signee");

        if (!TextUtils.isEmpty(signeeId)) {
            if (signee == null || !Objects.equals(signee.getId(), signeeId)) {
                signee = new SigningTask();
                signee.setId(signeeId);
                signee.setObjectId(objectId);
            }
        } else {
            signee = null;
        }
        return signee;
    }

    /**
     * Tag types 110, 130, 140, 150 and 160 can be signed outright. Any other type can be signed
     * only if the first parsed SVG element is in preview mode. An empty element list or a parse
     * failure leaves false, and the result is cached either way.
     */
    public boolean canSign() {
        if (canSignChecked) {
            return canSign;
        }

        canSignChecked = true;

        int tagType = getSvgTagType();
        if (tagType == 110 || tagType == 140 || tagType == 150 || tagType == 160 || tagType == 130) {
            canSign = true;
        } else {
            try {
                String tagXml = getSvgTag();
                List<SvgElement> elements = Queries.parse(tagXml).getElements();
                if (elements != null && !elements.isEmpty()) {
                    SvgElement ele = elements.get(0);
                    canSign = ele.isPreviewMode();
                }
                return canSign;
            } catch (Exception e) {
                // ignore
            }
        }

        return canSign;
    }

    public boolean isSigned() {
        return signed;
    }

    /**
     * Pending when the first parsed SVG element is not interactive. An empty list or a parse
     * failure gives false, which is cached from then on.
     */
    public boolean isPending() {
        if (pendingChecked) {
            return pending;
        }

        pendingChecked = true;

        try {
            String tagXml = getSvgTag();
            List<SvgElement> elements = Queries.parse(tagXml).getElements();
            if (elements != null && !elements.isEmpty()) {
                SvgElement ele = elements.get(0);
                pending = !ele.isInteractive();
            }
            return pending;
        } catch (Exception e) {
            // ignore
        }

        return false;
    }

    public boolean isSignedOnServer() {
        return super.getBoolean("is_signed");
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }


    /*
     * Members under the names the screens use; each hands on to the member above (or of the
     * element's signee) that reads the same field.
     */

    public SigningTask getSigner() {
        return getSignee();
    }

    /**
     * No signee means a null submitter here and a state of 0 in getSigningState.
     */
    public User getSubmitter() {
        SigningTask signee = getSignee();
        return signee == null ? null : signee.getSubmitter();
    }

    public int getSigningState() {
        SigningTask signee = getSignee();
        return signee == null ? 0 : signee.getSigningState();
    }

    public String getPageId() {
        return getCurrentSignaturePage();
    }

    public int getType() {
        return getSvgTagType();
    }

    public int getSignType() {
        return getSvgTagType();
    }

    public String getContent() {
        return getSvgTag();
    }

    public boolean isHidden() {
        return isReadonly();
    }


    private boolean signNow = false;

    /**
     * The element is signed in a sign-now flow (set by the page before it assigns or uploads the
     * field; kept on this instance).
     */
    public boolean isSignNow() {
        return signNow;
    }

    public void setSignNow(boolean signNow) {
        this.signNow = signNow;
    }


    /**
     * The signer declined this (optional) field ("is_declined", next to "is_signed").
     */
    public boolean isDeclined() {
        return super.getBoolean("is_declined");
    }

    /**
     * The field still takes input: not read-only and not signed on the server yet.
     */
    public boolean isEditable() {
        return !isReadonly() && !isSignedOnServer();
    }
}
