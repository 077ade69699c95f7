/*
 * Keeps a Context from construction so that a later onCallback call can pass it to ev.a_7.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.push.ev;

final class MiPushClient$6 extends com.xiaomi.push.service.at_2.a {
    final Context val$context;

    MiPushClient$6(int id, String name, Context context) {
        // The id and name go unchanged to the superclass constructor.
        super(id, name);
        this.val$context = context;
    }

    @Override
    protected void onCallback() {
        ev.a_7(this.val$context);
    }
}
