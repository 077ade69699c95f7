/*
 * Process-wide singleton that shows share and save dialogs for a share target of varying type and
 * starts the matching background task. Callers set the activity, session and target first, then
 * call checkAndShowOptions to save pages as images, or showShareOptions, shareFolder or shareItems
 * to share. Choices flow through showOptions into saveAsImages (action 105) or shareFile (action
 * 106), which pick SavePagesTask, PageShareTask or FileShareTask from the target's runtime type.
 * FileShareTask and PageShareTask get this presenter as their done listener, and cancelTasks drops
 * the activity and cancels the tasks still held. Because one instance holds this state, a new
 * target or activity replaces the previous one for every caller.
 */
package app.binder.share;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.R;

import app.files.PageElementsSource;

import app.events2.Payload;
import app.model.BinderPage;
import app.model.Feed2;
import app.model.File2;
import app.model.Resource;
import app.model.SignatureFile;

import java.util.Arrays;
import java.util.List;

import app.image.BitmapUtil;

import app.image.ActivityLogUtil;
import app.image.FileListUtils;
import app.image.PageHelper;

import com.belrazo.binder.ui.widget.ActionSheet;
import dialog.AlertDialogBuilder;
import app.config.FeatureFlags;

public class SharePresenter<T> implements OnDoneListener {
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile SharePresenter instance;

    /**
     * The last task of each kind; a new request replaces the reference without cancelling the
     * older task.
     */
    private SavePagesTask saveTask;
    private PageShareTask downloadTask;
    private FileShareTask shareTask;

    private PageElementsSource session;
    private Activity activity;
    /**
     * getInstance returns a raw type, so T is not checked; the code branches on instanceof for
     * Resource, Feed2, BinderPage, SignatureFile, File2 and List.
     */
    private T target;

    private SharePresenter() {}

    public static SharePresenter getInstance() {
        // The first call creates the instance under the class lock; later calls only read the
        // volatile field.
        if (instance == null) {
            synchronized (SharePresenter.class) {
                if (instance == null) {
                    instance = new SharePresenter<>();
                }
            }
        }

        return instance;
    }

    private void shareFile(boolean withAnno) {
        // Needs both activity and target, otherwise it does nothing; withAnno reaches
        // FileShareTask and PageShareTask as given.
        if (activity == null || target == null) {
            return;
        }

        if (target instanceof Resource) {
            shareTask = new FileShareTask(activity, (Resource) target, withAnno, this);
            shareTask.execute();
        } else if (target instanceof Feed2) {
            // A Feed2 is shared as its first page only; with no first page, nothing starts.
            BinderPage page =  ((Feed2)target).getFirstPage();
            if (page != null) {
                downloadTask = new PageShareTask(activity, session, page, this);
                downloadTask.execute(withAnno);
            }
        } else if (target instanceof BinderPage) {
            downloadTask = new PageShareTask(activity, session, (BinderPage)target, this);
            downloadTask.execute(withAnno);
        } else if (target instanceof SignatureFile) {
            // With more than one converted PDF, an action sheet lets the user pick getConvertedPdf
            // or getConvertedPdfWithCoc; either one is shared as the sanitized display name plus
            // .pdf, and a null choice does nothing.
            if (FileListUtils.hasMultipleConvertedPdfs((SignatureFile)target)) {
                ActionSheet optionDialog = new ActionSheet(activity);
                optionDialog.setListener(new ActionSheet.OnOptionSelectedListener() {
                    @Override
                    public void onFirstOption() {
                        Resource resource = ((SignatureFile) target).getConvertedPdf();
                        if (resource != null) {
                            shareTask = new FileShareTask(activity, resource, withAnno, SharePresenter.this);
                            String displayName = BitmapUtil.sanitizeFileName(((SignatureFile) target).getDisplayName2());
                            shareTask.setFileName(displayName + ".pdf");
                            shareTask.execute();
                        }
                    }

                    @Override
                    public void onSecondOption() {
                        Resource resource = ((SignatureFile) target).getConvertedPdfWithCoc();
                        if (resource != null) {
                            shareTask = new FileShareTask(activity, resource, withAnno, SharePresenter.this);
                            String displayName = BitmapUtil.sanitizeFileName(((SignatureFile) target).getDisplayName2());
                            shareTask.setFileName(displayName + ".pdf");
                            shareTask.execute();
                        }
                    }
                });
                optionDialog.show();
            } else {
                //give priority to converted PDF
                Resource resource = ((SignatureFile) target).getConvertedPdf();
                if (resource == null) {
                    resource = ((SignatureFile) target).getResource();
                }
                if (resource != null) {
                    shareTask = new FileShareTask(activity, resource, withAnno, this);

                    //send converted pdf name
                    String fileName;
                    SignatureFile signatureFile = (SignatureFile)target;
                    // Example: an in-progress file with a converted PDF is named after its display
                    // name plus .pdf; otherwise the chosen resource keeps its own name, whether it
                    // is the converted PDF or the original.
                    if (signatureFile.isInProgress() && signatureFile.getConvertedPdf() != null) {
                        String displayName = BitmapUtil.sanitizeFileName(((SignatureFile) target).getDisplayName2());
                        fileName = displayName + ".pdf";
                    } else {
                        fileName = resource.getName();
                    }
                    shareTask.setFileName(fileName);
                    shareTask.execute();
                }
            }
        } else if (target instanceof File2) {
            Resource resource = ((File2) target).getResource();
            if (resource != null) {
                shareTask = new FileShareTask(activity, resource, withAnno, this);
                shareTask.execute();
            } else {
                // Without a resource, the first page is shared as a rendered page instead.
                BinderPage page = ((File2) target).getFirstPage();
                downloadTask = new PageShareTask(activity, session, page, this);
                downloadTask.execute(withAnno);
            }
        }
    }

    private void saveAsImages(boolean withAnno) {
        // SignatureFile targets take the File2 branch, while Resource and List targets start
        // nothing.
        if (activity == null || target == null) {
            return;
        }

        if (target instanceof Feed2) {
            saveTask = new SavePagesTask(activity, session,((Feed2)target).getPages());
            saveTask.execute(withAnno);
        } else if (target instanceof File2) {
            List<BinderPage> pages = ((File2) target).getPages();
            saveTask = new SavePagesTask(activity, session, pages);
            saveTask.execute(withAnno);
        } else if (target instanceof BinderPage) {
            // A single page is wrapped in a one-element list so that SavePagesTask handles it like
            // the pages of a file.
            List<BinderPage> pages = Arrays.asList((BinderPage)target);
            saveTask = new SavePagesTask(activity, session, pages);
            saveTask.execute(withAnno);
        }
    }

    private void shareLink(final String url, final int emailType) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // With the share_as_plain_text_for_public_link flag on, the system chooser opens directly;
        // otherwise the Copy, Email Link and More dialog is shown.
        if (FeatureFlags.get().isEnabled(R.bool.share_as_plain_text_for_public_link)) {
            ShareLinkHelper.shareText(url);
        } else {
            showPublicLinkOptions(url, emailType);
        }
    }

    @Override
    public void onDone(boolean successful) {
        if (target == null) {
            return;
        }

        // Finds the file behind the target for the activity log: a Feed2 uses its first page's
        // file, a page uses its own file, and file targets are used directly; a Resource target,
        // or a Feed2 with no first page, gives null.
        File2 file = null;
        if (!(target instanceof Resource)) {
            if (target instanceof Feed2) {
                BinderPage page = ((Feed2) target).getFirstPage();
                file = (page != null)? page.getFile() : null;
            } else if (target instanceof BinderPage) {
                file = ((BinderPage) target).getFile();
            } else if (target instanceof SignatureFile) {
                file = (SignatureFile)target;
            } else if (target instanceof File2) {
                file = (File2)target;
            }
        }

        if (!successful) {
            ActivityLogUtil.logFileDownloaded(file);
        }
    }

    public void cancelTasks() {
        // activity is cleared first so that the dialog and task methods return early afterwards;
        // target and session stay set. cancel(true) also interrupts a running doInBackground,
        // which ends the wait loop in SavePagesTask.
        activity = null;

        if (saveTask != null) {
            saveTask.cancel(true);
            saveTask = null;
        }

        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }

        if (shareTask != null) {
            shareTask.cancel(true);
            shareTask = null;
        }
    }

    public void checkAndShowOptions() {
        // Page elements decide whether to ask: a target with any elements gets the with/without
        // annotation choice for saving, and one without elements is saved as plain images at once.
        // A Feed2 checks only its first page and needs session to be set; other target types do
        // nothing.
        if (target instanceof Feed2) {
            BinderPage page = ((Feed2) target).getFirstPage();
            if (page != null && session.getPageElements(page).size() > 0) {
                showOptions(105);
            } else {
                saveAsImages(false);
            }
        } else if (target instanceof File2) {
            if (PageHelper.anyHasElements(session, ((File2) target).getPages())) {
                showOptions(105);
            } else {
                saveAsImages(false);
            }
        } else if (target instanceof BinderPage) {
            if (PageHelper.hasElements(session, (BinderPage)target)) {
                showOptions(105);
            } else {
                saveAsImages(false);
            }
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setSession(PageElementsSource session) {
        this.session = session;
    }

    public void setTarget(T target) {
        this.target = target;
    }

    // The names the Files tab calls (FilesFragment.onMediaAction).

    public void setSource(PageElementsSource source) {
        setSession(source);
    }

    @SuppressWarnings("unchecked")
    public void setTargetFolder(app.model.Folder folder) {
        // Unchecked cast that stores the folder as T; no type check happens here.
        setTarget((T) folder);
    }

    public void setTargetItems(T items) {
        setTarget(items);
    }

    /** The share options of a folder (no "Open in"). */
    public void shareFolder(String filter, int emailType) {
        // filter is passed through as the link string that the Share Link option later hands to
        // shareLink.
        showShareOptions(false, false, filter, emailType);
    }

    public void shareItems(boolean showOpenIn, boolean pdf, String filter, int emailType) {
        showShareOptions(showOpenIn, pdf, filter, emailType);
    }

    public void showPublicLinkOptions(final String url, final int emailType) {
        if (activity == null) {
            return;
        }

        // Options are keyed by id: 107 Copy, 108 Email Link only when enable_share_by_email is on,
        // and 109 More, which opens the system chooser.
        final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(R.string.Public_Link);
        final SparseIntArray optionNames = new SparseIntArray();
        optionNames.put(107, R.string.Copy);
        if (FeatureFlags.get().isEnabled(R.bool.enable_share_by_email)) {
            optionNames.put(108, R.string.Email_Link);
        }
        optionNames.put(109, R.string.More);
        final ArrayAdapter adapter = AndroidUtils.createArrayAdapter(activity, optionNames);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The id comes from adapter.getItemId, and the switch compares it against the ids
                // put into optionNames rather than against row positions.
                int option = (int) adapter.getItemId(which);
                switch (option) {
                    case 107:
                        ShareLinkHelper.copyLink(url);
                        break;
                    case 108: {
                        // The email request is not carried out here: the extras are posted on the
                        // EventBus in a Payload with code 273 for a subscriber to act on.
                        Intent intent = new Intent();
                        intent.putExtra("invite_type", 9);
                        intent.putExtra("email_public_link_type", emailType);
                        intent.putExtra("email_public_link_url", url);
                        org.greenrobot.eventbus.EventBus.getDefault().post(new Payload(intent.getExtras(), 273));

                        break;
                    }
                    case 109:
                        ShareLinkHelper.shareText(url);
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The dialog is shown only if it has at least one entry: the share link (101), and for a
     * single item "Open in" when asked for.
     */
    public void showShareOptions(final boolean showOpenIn, final boolean pdf, final String url, final int emailType) {
        // For a List target only Share Link is offered. For other targets, Open in is added when
        // showOpenIn is set; with pdf it first asks whether to include annotations (action 106),
        // otherwise the file is shared without annotations. url and emailType are used only when
        // Share Link is chosen.
        if (activity == null) {
            return;
        }

        if (target instanceof List) {
            final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
            builder.setTitle(R.string.Share_options);
            final SparseIntArray optionNames = new SparseIntArray();
            optionNames.put(101, R.string.Share_Link);
            final ArrayAdapter adapter = AndroidUtils.createArrayAdapter(activity, optionNames);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int option = (int) adapter.getItemId(which);
                    switch (option) {
                        case 101:
                            shareLink(url, emailType);
                            break;
                    }
                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            if (optionNames.size() > 0) {
                builder.show();
            }
        } else {
            final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
            builder.setTitle(R.string.Share_options);
            final SparseIntArray optionNames = new SparseIntArray();
            optionNames.put(101, R.string.Share_Link);

            if (showOpenIn) {
                optionNames.put(102, R.string.Open_in);
            }

            final ArrayAdapter adapter = AndroidUtils.createArrayAdapter(activity, optionNames);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int option = (int) adapter.getItemId(which);
                    switch (option) {
                        case 101:
                            shareLink(url, emailType);
                            break;
                        case 102:
                            if (pdf) {
                                showOptions(106);
                            } else {
                                shareFile(false);
                            }

                            break;
                    }
                }
            });
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            if (optionNames.size() > 0) {
                builder.show();
            }
        }
    }

    private void showOptions(final int action) {
        // action decides what the annotation choice does: 105 saves as images and 106 shares the
        // file, with 103 passing true and 104 passing false; any other action value has no effect.
        if (activity == null) {
            return;
        }

        final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        final SparseIntArray options = new SparseIntArray();
        options.put(103, R.string.Image_with_Annotation);
        options.put(104, R.string.Image_without_Annotation);
        final ArrayAdapter adapter = AndroidUtils.createArrayAdapter(activity, options);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int option = (int) adapter.getItemId(which);
                switch (option) {
                    case 103:
                        if (action == 105) {
                            saveAsImages(true);
                        } else if (action == 106) {
                            shareFile(true);
                        }
                        break;
                    case 104:
                        if (action == 105) {
                            saveAsImages(false);
                        } else if (action == 106) {
                            shareFile(false);
                        }
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
