package app.image;

import android.text.TextUtils;

import java.util.List;

import api.Remote;
import app.binder.MyProfileInteractorImpl;
import app.model.BinderEntity;
import app.update.TracerManager;

/**
 * The org's routing channels (the live-chat / ACD channels a conversation is routed through):
 * entities of the org group's "routing_channels" list, each with its sequence number.
 */
public final class RoutingUtil {

    private RoutingUtil() {
    }

    /** The routing channel with that sequence number, or null if the org has none such. */
    public static BinderEntity getChannelEntity(long channelSequence) {
        String orgId = MyProfileInteractorImpl.getInstance().getOrgId();
        if (TextUtils.isEmpty(orgId) || channelSequence <= 0) {
            return null;
        }
        Remote.ApiClient client = TracerManager.getTracer();
        List<String> ids = client.getStringListProperty(orgId, "", "routing_channels");
        if (ids == null) {
            return null;
        }
        for (String id : ids) {
            BinderEntity channel = new BinderEntity();
            channel.setObjectId(orgId);
            channel.setId(id);
            if (channel.getSequence() == channelSequence) {
                return channel;
            }
        }
        return null;
    }
}
