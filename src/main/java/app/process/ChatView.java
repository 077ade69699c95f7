/*
 * View callbacks the chat presenter uses to display a lookup result.
 */
package app.process;

import app.mvp.MxView;

import app.model.ActionStep;
import app.model.Activity2;

public interface ChatView extends MxView {

    void  showTransaction(Activity2 activity);

    void showBinder(ActionStep actionStep);
}
