/*
 * Lets the to-do creation presenter close its screen once the to-do and its updates finish.
 */
package app.todo;

import app.mvp.MxView;

public interface TodoCreateView extends MxView {
    void onClose();
}
