/*
 * Shows a read-only details screen for one file: its name, an optional description, the uploader,
 * the type and a timestamp. The file is rebuilt from a wrapped BinderFileVO in the arguments, as
 * an e-sign file when the VO says so and otherwise as a binder file. onCreate hands it to a new
 * FileInfoPresenter. onViewCreated binds the widgets before attaching, because attaching makes the
 * presenter call showFileInfo at once. Client resources are shown differently from ordinary files:
 * a resource title, their own name, no uploader, and the modified rather than created time.
 */
package app.files;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.util.MXKtxKt;

import app.image.DateFormatUtils;
import app.image.FileListUtils;
import app.image.ImePadding;
import app.image.UserNames;
import app.model.Board;
import app.model.File2;
import app.mvp.MxPresenterFragment;
import parcel.ParcelUtils;

public class FileInfoFragment extends MxPresenterFragment<FileInfoContract> implements FileInfoView {

    private TextView nameView;
    private LinearLayout descriptionLayout;
    private AppCompatTextView descriptionView;
    private TextView uploaderTagView;
    private TextView uploadedByView;
    private TextView typeView;
    private TextView createLabelView;
    private TextView createdView;
    private TextView modifiedView;

    /**
     * Unwraps the "vo" parcelable from the arguments and returns null when there are no arguments
     * or nothing unwraps. It is called in both onCreate and onViewCreated, and each call builds a
     * new File2.
     */
    private File2 loadFile() {
        if (getArguments() == null) {
            return null;
        }

        Parcelable parcelable = getArguments().getParcelable("vo");
        BinderFileVO vo = (BinderFileVO) ParcelUtils.unwrap(parcelable);
        if (vo != null) {
            return vo.isSignFile() ? vo.toSignatureFile() : vo.toBinderFile();
        }
        return null;
    }

    private void onCloseClicked(View v) {
        UIDeviceHelper.finishActivity(getHostActivity());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        File2 file = loadFile();

        presenter = new FileInfoPresenter();
        presenter.setData(file);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_file_info, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));

        Toolbar toolbar = view.findViewById(R.id.toolbar_file_info);
        File2 file = loadFile();
        toolbar.setTitle(file.isClientResource()?
                getString(R.string.Resource_Info):
                MXKtxKt.capitalizeWords(getString(R.string.File_info)));
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(v -> onCloseClicked(v));

        nameView = view.findViewById(R.id.tv_name);
        descriptionLayout = view.findViewById(R.id.file_description_layout);
        descriptionView = view.findViewById(R.id.tv_file_description);
        uploaderTagView = view.findViewById(R.id.uploader_tag);
        uploadedByView = view.findViewById(R.id.tv_uploaded_by);
        typeView = view.findViewById(R.id.tv_type);
        createdView = view.findViewById(R.id.tv_created);
        createLabelView = view.findViewById(R.id.tv_create_label);
        modifiedView = view.findViewById(R.id.tv_modified);
        // The modified row is always hidden, so the single date row shows either the created or
        // the last-modified time.
        modifiedView.setVisibility(View.GONE);

        // This must stay last, because attaching pushes the file straight into showFileInfo, which
        // writes to the views found above.
        presenter.attachView(this);
    }

    @Override
    public void showFileInfo(File2 file) {
        nameView.setText(file.isClientResource() ? file.getDisplayName() : FileListUtils.getDisplayName(file));
        // The description row appears only for client resources with a non-empty description, but
        // its text is set either way.
        descriptionLayout.setVisibility(file.isClientResource() && !TextUtils.isEmpty(file.getDescription()) ? View.VISIBLE : View.GONE);
        descriptionView.setText(file.getDescription());
        uploadedByView.setVisibility(file.isClientResource() ? View.GONE : View.VISIBLE);
        uploaderTagView.setVisibility(file.isClientResource() ? View.GONE : View.VISIBLE);
        // The creator's name is resolved against a Board built from the file's board id; without a
        // creator the field is cleared.
        if (file.getCreator() != null) {
            Board board = new Board(file.getBoardId());
            uploadedByView.setText(UserNames.getDisplayName(file.getCreator(), board));
        } else {
            uploadedByView.setText("");
        }

        // An empty type label falls back to the Unknown string.
        String strType = FileListUtils.getFileTypeLabel(file);
        if (!TextUtils.isEmpty(strType)) {
            typeView.setText(strType);
        } else {
            typeView.setText(R.string.Unknown);
        }

        // Resources are labelled with and show their updated time, other files their created time,
        // both formatted by formatTodayOrDate.
        createLabelView.setText(file.isClientResource()?
                R.string.Last_Modified:
                R.string.Label_File_Created);
        createdView.setText(DateFormatUtils.formatTodayOrDate(
                file.isClientResource() ? file.getUpdatedTime() : file.getCreatedTime()));
    }
}
