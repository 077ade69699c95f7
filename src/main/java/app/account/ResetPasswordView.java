package app.account;

import api.json.JsonWrapper;
import app.model.GroupObject;
import app.mvp.MxView;

/**
 * Screen callbacks for password reset: success, server validation (group may be null), code and
 * token errors, and the password rule.
 */
public interface ResetPasswordView extends MxView {
    void showResetSuccess();
    void showServerValidation(GroupObject group);
    void showResetError(int code, String description);
    void showTokenResetError(int code, String description);
    void showPasswordRule(JsonWrapper rule);
}
