/*
 * A cover view for a chat: render hands this view and the chat's user binder to
 * CoverViewHelper.renderCover, while the constructors only forward to MXCoverView.
 */
package com.belrazo.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.Chat;

public class ChatCoverView extends MXCoverView {
    public ChatCoverView(Context context) {
        super(context);
    }

    public ChatCoverView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public ChatCoverView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public void render(Chat chat) {
        // The chat must be a ChatImpl, or the cast throws ClassCastException; a null chat throws
        // NullPointerException at getUserBinder.
        CoverViewHelper.renderCover(this, ((ChatImpl) chat).getUserBinder());
    }
}
