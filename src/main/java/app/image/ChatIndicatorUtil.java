/*
 * Decides whether a chat member shows the external indicator. The feature flag must be enabled,
 * the member must be non-null and the current profile must be verified, and a further comparison
 * of the member's group id is made against the profile.
 */
package app.image;

import com.belrazo.mepsdk.R;

import java.util.Objects;

import app.binder.MyProfileInteractorImpl;
import app.model.BoardUserGroup;
import app.config.FeatureFlags;

public class ChatIndicatorUtil {
    public static boolean shouldShowExternalIndicator(BoardUserGroup member) {
        final FeatureFlags featureFlags = FeatureFlags.getInstance();
        return featureFlags.isEnabled(R.bool.enable_chat_external_indicator) && member != null &&
                MyProfileInteractorImpl.getInstance().isVerified() && !Objects.equals(member.getUserGroupId(), MyProfileInteractorImpl.getInstance().getAvatarUrl());
    }
}
