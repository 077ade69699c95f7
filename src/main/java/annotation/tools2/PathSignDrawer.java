/*
 * Signature item tool whose clearSelection inserts the host's stored signature image, or asks the
 * host to create a signature when none is stored.
 */
package annotation.tools2;

import android.text.TextUtils;

import app.annotation.SignatureItem;

public class PathSignDrawer extends BaseItemTool<SignatureItem> {
	@Override
	protected SignatureItem createItem() {
		return new SignatureItem();
	}

	@Override
	protected void clearSelection() {
		String textPath = signHost.getSignaturePath();
		if (!TextUtils.isEmpty(textPath)) {
			insertImage(textPath);
			refreshState();
		} else {
			signHost.showCreateSignature();
		}
	}
}
