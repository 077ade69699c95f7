/*
 * Contract the presenter uses to drive the pager screen: loading indicator, full list, focus and
 * incremental updates. The generic item calls accept lists of any element type, and the presenter
 * sometimes passes null to them.
 */
package com.belrazo.binder.ui.pager;

import app.model.EntityBase;
import app.model.File2;

import java.util.List;

public interface PagerView {

    void clear();

    void showLoading();

    void hideLoading();

    void focusItem(EntityBase item);

    <T> void showItems(List<T> items);

    <T> void addItems(List<T> items);

    <T> void replaceItems(List<T> items);

    void setListItems(List<EntityBase> listItems);

    interface PagerViewListener {

        void onPageSelected(int position);

        void onItemsSelected(List<EntityBase> items);

        void onFileSelected(File2 file);

        void onBack();

        boolean canGoBack();
    }
}
