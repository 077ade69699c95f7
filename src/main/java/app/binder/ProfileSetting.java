package app.binder;

import app.model.BoardTag;

/**
 * One setting of the signed-in user: a key/value tag of the user object (such as
 * "invitation_message"), read like a board's tags.
 *
 * @see MyProfile#getProfileSettings()
 */
public class ProfileSetting extends BoardTag {
}
