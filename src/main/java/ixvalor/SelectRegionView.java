/*
 * View contract for the region picker, which receives the selectable number list.
 */
package ixvalor;

import app.mvp.MxView;

import app.model.KeyValueItem;

import java.util.List;

public interface SelectRegionView extends MxView {
    void setListItems(List<KeyValueItem> items);
}
