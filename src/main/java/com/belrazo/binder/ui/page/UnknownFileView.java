/*
 * Shows a placeholder page for a file that has no preview. It displays the file's name with its
 * size, a type icon and a message; for password-protected PDFs it also shows a button that opens
 * the page control's signature dialog. The file comes from the view's tag, which
 * onAttachedToWindow reads to pick one of two panels. Contact files download their resource, parse
 * the vCard on a background executor and show the contact's name and avatar, while other files get
 * the file-info panel at once. onFileLoaded and setValidatingPassword later switch the progress
 * bar, status, message and button, but only for the tagged file.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.image.FileListUtils;
import app.image.UserNames;
import app.media3.VCardLoadTask;
import app.model.EntityBase;
import app.model.File2;
import app.model.Resource;
import app.util2.CoreFileUtils;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import ezvcard.VCard;
import ezvcard.property.Photo;

import java.util.List;

import parcel.ParcelUtils;

public class UnknownFileView extends PageView implements View.OnClickListener {

    private static final String TAG = "r";

    private TextView fileNameView;
    private TextView fileSizeView;
    private ImageView fileIcon;
    private TextView messageView;

    private Button enterPasswordButton;

    private TextView statusView;
    private CircularProgressIndicator progressBar;

    /**
     * Two alternative panels; the attach logic shows one and hides the other.
     */
    private LinearLayout fileInfoLayout;
    private LinearLayout contactInfoLayout;
    private TextView contactNameView;
    private MXAvatarImageView contactAvatar;
    private Button detailsButton;

    /**
     * bindViews runs right after super(context), so the layout's views must exist by then. The
     * message, password button, status, progress bar and details button are used without null
     * checks.
     */
    public UnknownFileView(Context context) {
        super(context);
        bindViews();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_unknown_page;
    }

    /**
     * Binds the views.
     */
    protected void bindViews() {
        fileNameView = (TextView) super.findViewById(R.id.tv_file_name);
        fileSizeView = (TextView) super.findViewById(R.id.tv_file_size);
        fileIcon = (ImageView) super.findViewById(R.id.files_unknown_big);
        messageView = (TextView) super.findViewById(R.id.tv_msg);
        // The view starts with the no-preview message, and with status and progress hidden until
        // onFileLoaded or setValidatingPassword changes them.
        messageView.setText(R.string.Preview_not_available);
        enterPasswordButton = (Button) super.findViewById(R.id.btn_enter_pwd);
        enterPasswordButton.setOnClickListener(this);
        statusView = (TextView) super.findViewById(R.id.tv_status);
        statusView.setVisibility(View.GONE);
        progressBar = (CircularProgressIndicator) super.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        fileInfoLayout = (LinearLayout) super.findViewById(R.id.layout_file_info);
        contactInfoLayout = (LinearLayout) super.findViewById(R.id.layout_contact_info);
        contactAvatar = (MXAvatarImageView) super.findViewById(R.id.iv_contact_avatar);
        contactNameView = (TextView) super.findViewById(R.id.tv_contact_name);
        detailsButton = (Button) super.findViewById(R.id.btn_details);
        detailsButton.setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The status text takes the page control's branding color only when a control was set
        // before the view was attached.
        if (pageControl != null) {
            statusView.setTextColor(pageControl.getBrandingColor());
        }

        // The tag is the entity PageFragment set on this view. A tag that is not a File2 leaves
        // every panel as the layout defines it.
        Object tag = getTag();
        if (tag instanceof File2) {
            File2 file = (File2) tag;
            if (FileListUtils.isContactFile(file)) {
                Resource resource = file.getResource();
                // A contact file without a resource returns before either panel is toggled.
                if (resource == null) {
                    return;
                }

                // The contact panel is shown right after this call, before the download finishes.
                // A failed download later switches back to the file-info panel.
                resource.ensureContentPath(new EntityBase.OnDownloadListener() {
                    private static final String TAG = "OnDownloadListener";

                    @Override
                    public void onProgress(String rid, long bytesDownloaded, long bytesTotal) {
                    }

                    @Override
                    public void onError10(String rid, int errorCode, String errorMessage) {
                        Log.e(TAG, "download errorCode={}, errorMessage={}", errorCode, errorMessage);
                        // post runs the fallback on the view's UI thread.
                        UnknownFileView.this.post(() -> showFileInfo(file));
                    }

                    @Override
                    public void onComplete2(String rid, String path) {
                        // The vCard is parsed on the shared thread-pool executor. The boolean is
                        // true only when the content length exceeds 64000 bytes; for example,
                        // 70000 gives true and 64000 gives false.
                        new VCardLoadTask(resource.getContentLength() > 64000L, vCard -> applyContactCard(vCard))
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
                    }

                    private void applyContactCard(VCard vcard) {
                        setContactInfo(vcard);
                    }
                });

                if (fileInfoLayout != null) {
                    fileInfoLayout.setVisibility(View.GONE);
                }

                if (contactInfoLayout != null) {
                    contactInfoLayout.setVisibility(VISIBLE);
                }
            } else {
                showFileInfo(tag);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons act only when the tag is a File2, and the password button also needs a page
        // control.
        int id = v.getId();
        if (id == R.id.btn_enter_pwd) {
            Object tag = getTag();
            if (tag instanceof File2) {
                if (pageControl != null) {
                    pageControl.showSignatureDialog((File2) tag);
                }
            }
        } else if (id == R.id.btn_details) {
            Object tag = getTag();
            if (tag instanceof File2) {
                // The details screen receives a BinderFileVO copy of the file, parceled under the
                // "BinderFileVO" key, and opens ContactFileDetailsFragment inside an
                // MXStackActivity.
                Bundle args = new Bundle();
                BinderFileVO binderFile = new BinderFileVO();
                binderFile.copyFrom((File2) tag);
                args.putParcelable("BinderFileVO", ParcelUtils.toParcelable(binderFile));
                UIDeviceHelper.startStackActivity(getContext(), MXStackActivity.class, ContactFileDetailsFragment.class.getName(), args);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    /**
     * Casts the tag to File2 without checking it, so callers must pass a File2. Both callers reach
     * this from paths that began with a File2 tag.
     */
    private void showFileInfo(Object tag) {
        if (fileInfoLayout != null) {
            fileInfoLayout.setVisibility(View.VISIBLE);
        }

        if (contactInfoLayout != null) {
            contactInfoLayout.setVisibility(View.GONE);
        }

        File2 file = (File2) tag;
        boolean isProtected = CoreFileUtils.isProtectedPdf(file);
        if (fileSizeView != null) {
            // The separate size field is hidden and the size is joined to the name as "name -
            // size". With no resource the size part is empty, so the text ends in " - ". The name
            // is set only when the size view exists, because it sits inside that check.
            fileSizeView.setVisibility(View.GONE);
            if (fileNameView != null) {
                fileNameView.setText(String.format("%s - %s", file.getName(), formatFileSize(file)));
            }
        }

        if (messageView != null) {
            int msgResId = isProtected ? R.string.Enter_password_to_view_file : R.string.Preview_not_available;
            messageView.setText(msgResId);
        }

        if (fileIcon != null) {
            int fileIconResId = CoreFileUtils.getFileIconResourceForSize(file, true);
            fileIcon.setImageResource(fileIconResId);
        }

        // The password button appears only for a protected PDF, matching the message chosen above.
        if (enterPasswordButton != null) {
            enterPasswordButton.setVisibility(isProtected ? VISIBLE : GONE);
        }
    }

    private void setContactInfo(VCard vCard) {
        // A null card falls back to the file-info panel. A card that arrives after the view
        // stopped being shown is ignored.
        if (vCard == null) {
            showFileInfo(getTag());
            return;
        }

        if (!isShown()) {
            return;
        }

        String firstName = null, lastName = null;
        // The formatted and structured names are optional; a missing one leaves its values null.
        String contactName = vCard.getFormattedName() != null ? vCard.getFormattedName().getValue() : null;
        if (vCard.getStructuredName() != null) {
            firstName = vCard.getStructuredName().getGiven();
            lastName = vCard.getStructuredName().getFamily();
        }
        // Initials come from the structured given and family names, while the label uses the
        // formatted name. Only the first photo's bytes are used; without photos, showAvatar gets a
        // null image along with the initials.
        List<Photo> photos = vCard.getPhotos();
        if (photos != null && !photos.isEmpty()) {
            Photo photo = photos.get(0);
            byte[] bytes = photo.getData();
            if (contactAvatar != null) {
                contactAvatar.setAvatarBytes(bytes, UserNames.buildInitials(firstName, lastName));
            }
        } else {
            if (contactAvatar != null) {
                contactAvatar.showAvatar(null, UserNames.buildInitials(firstName, lastName));
            }
        }

        if (contactNameView != null) {
            contactNameView.setText(contactName);
        }
    }

    /**
     * Updates only when the tag equals the given file. Status 80 hides progress and status and
     * shows the password button. Status 20 hides the button, status and message and shows
     * progress. Any other value except 30 restores the no-preview message and hides the rest. A
     * message hidden by status 20 stays hidden after 80, since only that last branch makes it
     * visible again.
     */
    @Override
    public void onFileLoaded(File2 file) {
        Object tag = this.getTag();
        if (tag instanceof File2 && tag.equals(file)) {
            int status = file.getFileConvertStatus();
            Log.i(TAG, "notifyFileUpdated: status={}", status);
            if (status == 80) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                if (statusView != null) {
                    statusView.setVisibility(View.GONE);
                }

                if (enterPasswordButton != null) {
                    enterPasswordButton.setVisibility(VISIBLE);
                }
            } else if (file.getFileConvertStatus() == 20) {
                if (enterPasswordButton != null) {
                    enterPasswordButton.setVisibility(View.GONE);
                }

                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                if (statusView != null) {
                    statusView.setVisibility(View.GONE);
                }

                if (messageView != null) {
                    messageView.setVisibility(View.GONE);
                }
            } else if (file.getFileConvertStatus() == 30) {
                // status 30 leaves the views unchanged
            } else {
                if (messageView != null) {
                    messageView.setText(R.string.Preview_not_available);
                    messageView.setVisibility(View.VISIBLE);
                }

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                if (statusView != null) {
                    statusView.setVisibility(View.GONE);
                }

                if (enterPasswordButton != null) {
                    enterPasswordButton.setVisibility(View.GONE);
                }
            }

            // Whatever the status, the size view is shown and the name, size and icon are
            // refreshed from the tag. The tag equals the passed file but may be a different
            // instance.
            if (fileSizeView != null) {
                fileSizeView.setVisibility(View.VISIBLE);
            }

            if (fileNameView != null) {
                File2 f = (File2) tag;
                fileNameView.setText(String.format("%s - %s", f.getName(), formatFileSize(f)));
            }

            if (fileIcon != null) {
                int iconResId = CoreFileUtils.getFileIconResourceForSize((File2) tag, true);
                fileIcon.setImageResource(iconResId);
            }
        }
    }

    /**
     * Returns an empty string when the file has no resource. Otherwise it returns the content
     * length formatted by Android's Formatter for the current locale.
     */
    private String formatFileSize(File2 theFile) {
        String sizeString = "";
        Resource res = theFile.getResource();
        if (res != null) {
            long size = res.getContentLength();
            sizeString = Formatter.formatFileSize(getContext(), size);
        }

        return sizeString;
    }

    /**
     * Matches the tagged file the same way onFileLoaded does. It swaps the password button for
     * progress and the validating-password status until a later onFileLoaded with a status other
     * than 30 changes them.
     */
    @Override
    public void setValidatingPassword(File2 file) {
        Object tag = this.getTag();
        if (tag instanceof File2 && tag.equals(file)) {
            if (enterPasswordButton != null) {
                enterPasswordButton.setVisibility(View.GONE);
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            if (statusView != null) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.Msg_Validating_Password);
            }
        }
    }
}
