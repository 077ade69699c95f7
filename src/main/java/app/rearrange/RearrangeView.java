/*
 * Contract the presenter drives: receive the pages to show, and learn that a save finished.
 */
package app.rearrange;

import app.model.BinderPage;
import app.mvp.MxView;

import java.util.List;

public interface RearrangeView extends MxView {


    void setListItems(List<BinderPage> pages);

    void onSaveSuccess();
}
