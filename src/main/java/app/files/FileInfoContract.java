/*
 * Presenter contract pairing FileInfoView with a File2 as its data.
 */
package app.files;

import app.mvp.Presenter;
import app.model.File2;

public interface FileInfoContract extends Presenter<FileInfoView, File2> {
}
