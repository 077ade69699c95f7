/*
 * View contract for file lists: show updated files, append new ones, or replace the whole list.
 */
package app.sr.create;

import app.model.File2;
import app.mvp.MxView;

import java.util.List;

public interface SrListView extends MxView {
    void showAttachments(List<File2> items);

    void appendAttachments(List<File2> items);

    void replaceAttachments(List<File2> items);

}
