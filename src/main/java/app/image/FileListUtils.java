package app.image;

import android.text.TextUtils;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.binder.SessionManager;
import app.binder.share.SharePresenter;
import app.collab.AclManager;
import app.collab.MepCoreManager;
import app.files.PageElementsSource;
import app.files.PageItem;
import app.model.Board;
import app.model.BinderPage;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.File2;
import app.model.Folder;
import app.model.Resource;
import app.model.SigningTask;
import app.model.SignatureFile;
import app.model.Transaction;
import app.model.Workflow;

import app.image.BitmapUtil;

import app.util2.CollectionUtils;
import app.util2.CoreFileUtils;

import meet.config.MeetFeatureConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A collection of useful methods about binder file.
 */

public class FileListUtils {
    /**
     * SignatureFile is a File2 subtype, so it must be tested first. Signature files never offer
     * the linked-files option and pass mode 2. Other files pass mode 3 and offer that option only
     * when a page has elements.
     */
    public static void dispatchFileShare(PageElementsSource source, File2 file, String url) {
        if (file instanceof SignatureFile) {
            SharePresenter.getInstance().setTarget((SignatureFile) file);
            SharePresenter.getInstance().showShareOptions(true, false, url, 2);
        } else {
            SharePresenter.getInstance().setTarget(file);
            SharePresenter.getInstance().showShareOptions(true, hasLinkedFiles(source, file), url, 3);
        }
    }

    /**
     * Test if the SignatureFile could be opened in a editable state.
     *
     * @param signatureFile The SignatureFile to be tested.
     * @param canEdit       confirm the user has permission to edit to the signature file.
     * @return <code>true</code> if the SignatureFile could be edit now.
     */
    public static boolean isEditableByUser(final SignatureFile signatureFile, boolean canEdit) {
        boolean editable = false;
        // Statuses 0, 30 and 40 are editable whatever canEdit says. Status 20 also needs a pending
        // signee who is not the current user, plus canEdit. Every other status is not editable.
        switch (signatureFile.getStatus2()) {
            case 0:
            case 30:
            case 40:
                editable = true;
                break;
            case 20:
                final SigningTask signee = signatureFile.getPendingSignee();
                editable = signee != null && !signee.getActor().isMyself2() && canEdit;
                break;
        }
        return editable;
    }

    /**
     * Checks whether the file passes the access rules for its kind.
     */
    private static boolean isFileAllowed(File2 file) {
        if (file == null) {
            return false;
        }
        // A null file is refused above, and one file is checked by the same rules as a list.
        return areFilesAllowed(Arrays.asList(new File2[]{file}));
    }

    /**
     * Checks every file against the access rules for its kind; returns false as soon as one is not allowed.
     */
    private static boolean areFilesAllowed(List<File2> files) {
        if (files == null) {
            return false;
        }
        // A null ACL lets every page-type check pass and allows deleted files.
        AclManager acl = MepCoreManager.getInstance().getAclManager();
        // allowAll overrides only the deleted-file, missing-page and unknown-type checks. An
        // explicit ACL denial of types 0, 90, 20 or 70 still returns false.
        boolean allowAll = MeetFeatureConfig.isAnyFileAllowed();
        for (File2 file : files) {
            if (isDeletedFile(file)) {
                boolean allowed = acl == null || acl.isDeletedFileAllowed();
                if (!allowed && !allowAll) {
                    return false;
                }
                continue;
            }
            BinderPage page = file.getFirstPage();
            if (page == null) {
                if (!allowAll) {
                    return false;
                }
                continue;
            }
            int pageType = page.getPageType();
            if (pageType == 0) {
                if (acl != null && !acl.isDefaultPageAllowed()) {
                    return false;
                }
            } else if (pageType == 90) {
                if (acl != null && !acl.isType90PageAllowed()) {
                    return false;
                }
            } else if (pageType == 20) {
                if (acl != null && !acl.isAudioPageAllowed()) {
                    return false;
                }
            } else if (pageType == 70) {
                if (acl != null && !acl.isType70PageAllowed()) {
                    return false;
                }
            } else if (pageType != 60 && !allowAll) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check whether the current user may access the file.
     * The user needs a link to the file or full access; for an audio page without full access,
     * a linked user also needs an editor type of 0.
     *
     * @param file The file
     * @return <code>true</code> if current user is allowed to access the file.
     */
    private static boolean canAccessFile(File2 file) {
        if (file == null) {
            return false;
        }
        final boolean isLinked = hasFileLink(file);
        BinderPage page = file.getFirstPage();
        // Full access overrides everything. For a type-20 page, a linked user without full access
        // needs editor type 0. Without a link, only full access grants access.
        if (page != null && page.getPageType() == 20
                && !SessionManager.getInstance().getPermissions().hasFullAccess() && isLinked) {
            return page.getEditorType() == 0;
        }
        return isLinked || SessionManager.getInstance().getPermissions().hasFullAccess();
    }

    public static boolean canDeleteFile(File2 file,
                                        boolean fileDeleteTimeValid,
                                        Workflow workflow,
                                        boolean forReadOnly) {
        if (file == null) {
            return false;
        }
        Transaction tx = file.getAttachedTransaction();
        boolean canDelete = false;
        Log.d("BinderFileUtil", "canDeleteFile: fileDeleteTimeValid={}, isReadOnly={}", fileDeleteTimeValid, forReadOnly);
        // The workflow path needs file deletion enabled in the settings and no attached
        // transaction of type 75.
        if (workflow != null && MepCoreManager.getInstance().getUserManager().getGroupObject().isAllowDeleteFileAfterFlowComplete() &&
                (tx == null || tx.getType() != 75)) {
            // A workflow counts as completed at status 20 or above, or when it has no steps.
            boolean isCompleted = workflow.getStatus() >= 20 || workflow.getTotalStepsForLimitCheck() == 0;
            Log.d("BinderFileUtil", "canDeleteFile: isCompleted={}", isCompleted);
            if (isCompleted && canAccessFile(file)) {
                canDelete = true;
            }
        }

        // Once the workflow path grants deletion, the time window, the file rules and read-only
        // mode are no longer checked. Otherwise all four must pass.
        if (!canDelete && (!fileDeleteTimeValid || !canAccessFile(file) || !isFileAllowed(file) || forReadOnly)) {
            canDelete = false;
        } else {
            canDelete = true;
        }

        return canDelete;
    }

    /**
     * Check whether you are allowed to send this file
     *
     * @param cocFile
     * @return
     */
    public static boolean canSendFile(SignatureFile cocFile) {
        // An in-progress file is never sendable, even with admin permission.
        if (cocFile.isInProgress()) {
            return false;
        }

        // Any one of creator, board owner or admin is enough, but the file must also be active.
        boolean allow = hasFileLink(cocFile) || isPublicLinkEnabled(cocFile) ||
                BinderActionUtil.isAdminPermissionGranted();
        return allow && cocFile.isActive();
    }

    /**
     * Test if the file has preview content to show.
     *
     * @return <code>true</code> if the file contains any preview content to show, otherwise <code>false</code>
     */
    public static boolean hasPreviewFile(SignatureFile file) {
        return file.isInProgress() && file.getConvertedPdfWithCoc() != null;
    }


    /**
     * Test if the file is containing any annotation.
     * True when the signature is completed, or the file has a converted PDF while in progress,
     * or a resource otherwise.
     *
     * @param cocFile The file to be tested.
     * @return <code>true</code> if cocFile is containing any annotation, otherwise <code>false</code>.
     */
    public static boolean hasAnnotations(SignatureFile cocFile) {
        // A completed signature counts as annotated whatever its PDF or resource state.
        if (BinderActionUtil.isSignatureCompleted(cocFile)) {
            return true;
        }

        return (cocFile.isInProgress() && cocFile.getConvertedPdf() != null) ||
                (!cocFile.isInProgress() && cocFile.getResource() != null);
    }

    /**
     * True when a page of the file carries annotations (page elements, as the source lists them);
     * a signature file as hasAnnotations(SignatureFile) tells.
     */
    public static boolean hasAnnotations(PageElementsSource source, File2 file) {
        if (file instanceof SignatureFile) {
            return hasAnnotations((SignatureFile) file);
        }
        if (source == null || file == null || file.getPages() == null) {
            return false;
        }
        for (BinderPage page : file.getPages()) {
            List<?> elements = source.getPageElements(page);
            if (elements != null && !elements.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test if the file is containing any page content.
     *
     * @param cocFile The file to be tested.
     * @return <code>true</code> if cocFile is containing any page content, otherwise return <code>false</code>
     * if the file have no page content.
     */
    public static boolean hasPageContent(SignatureFile cocFile) {
        return cocFile.isInProgress() && cocFile.getConvertedPdfWithCoc() != null;
    }

    /**
     * Test if the file is containing any attachment.
     *
     * @param cocFile The file to be tested.
     * @return <code>true</code> if cocFile is containing any attachment, otherwise return <code>false</code>
     * if the file have no attachment.
     */
    public static boolean hasAttachment(SignatureFile cocFile) {
        return (cocFile.isInProgress() && cocFile.getConvertedPdf() != null) ||
                (!cocFile.isInProgress() && cocFile.getResource() != null);
    }


    /**
     * Returns to display file name.
     *
     * @param file a binder file object.
     * @return file name string.
     */
    public static String getDisplayFileName(EntityBase file) {
        // An empty raw name returns "" without calling toDisplayName.
        String name = getRawFileName(file);
        if (!TextUtils.isEmpty(name)) {
            return BitmapUtil.toDisplayName(name);
        }
        return "";
    }


    public static String getRawFileName(EntityBase file) {

        if (file == null) {
            return "";
        }
        // SignatureFile must stay ahead of File2, since it is a File2 and would otherwise take the
        // generic branch.
        if (file instanceof BinderPage) {
            BinderPage page = (BinderPage) file;
            return PageHelper.getPageTitle(page);

        } else if (file instanceof Folder) {
            Folder folder = (Folder) file;
            return folder.getName();

        } else if (file instanceof SignatureFile) {
            SignatureFile signatureFile = (SignatureFile) file;
            return signatureFile.getDisplayName2();

        } else if (file instanceof File2) {
            //without a name, only the first page of the file is used
            File2 file2 = (File2) file;

            String name = file2.getName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
            // A File2 with no name and no first page yields "".
            BinderPage page = file2.getFirstPage();
            if (page != null) {
                return PageHelper.getPageTitle(page);
            }
        }
        return "";
    }

    public static String getFileName(File2 file) {
        // Fallback order: file extension, then the signature suffix (signature files only), then
        // the first page's type label.
        String txtType = CoreFileUtils.getFileExtension(file);

        if (TextUtils.isEmpty(txtType) && file != null) {
            if (file instanceof SignatureFile) {
                txtType = CoreFileUtils.getFileSuffix((SignatureFile) file);
            }

            if (TextUtils.isEmpty(txtType)) {
                txtType = PageHelper.getTypeLabel(file.getFirstPage());
            }
        }

        return txtType;
    }

    /**
     * Return the iconResId of this fileType
     *
     * @param fileType
     * @return
     */
    public static int getFileIconRes(String fileType) {
        int iconResId;
        if ("wav".equalsIgnoreCase(fileType) ||
                "mp3".equalsIgnoreCase(fileType) ||
                "wma".equalsIgnoreCase(fileType) ||
                "ra".equalsIgnoreCase(fileType) ||
                "midi".equalsIgnoreCase(fileType) ||
                "ogg".equalsIgnoreCase(fileType) ||
                "ape".equalsIgnoreCase(fileType) ||
                "flac".equalsIgnoreCase(fileType)) {
            iconResId = R.drawable.ic_file_music;
        } else if ("rar".equalsIgnoreCase(fileType) ||
                "zip".equalsIgnoreCase(fileType) ||
                "7z".equalsIgnoreCase(fileType) ||
                "gz".equalsIgnoreCase(fileType)) {
            iconResId = R.drawable.ic_file_zip;
        } else {
            iconResId = R.drawable.ic_file_generic;
        }
        return iconResId;
    }

    public static String getUniqueFileName(String file, List<String> filesList) {

        // An empty list returns the input unchanged, even a null or empty name, because this check
        // runs first.
        if (CollectionUtils.isEmpty(filesList)) {
            return file;
        }

        if (TextUtils.isEmpty(file)) {
            return "";
        }

        // Example: "a.jpg" splits into prefix "a" and suffix "jpg". "a." keeps suffix "" because
        // no character follows the dot. With no dot, the whole name is the prefix.
        int indexOfPoint = file.lastIndexOf(".");
        String suffix = "";
        String prefix = file;
        if (indexOfPoint >= 0) {
            prefix = file.substring(0, indexOfPoint);
            if (file.length() >= indexOfPoint + 2) {
                suffix = file.substring(indexOfPoint + 1);
            }
        }

        boolean sameNameExists = false;
        List<String> similarNames = new ArrayList<>();
        // Entries must be non-null. Only an exact match forces a rename; names that merely start
        // with the prefix are collected as numbers to skip.
        for (String tmpName : filesList) {
            if (file.equals(tmpName)) {
                sameNameExists = true;
            } else if (tmpName.startsWith(prefix)) {
                similarNames.add(tmpName);
            }
        }

        if (sameNameExists) {
            String tmpName;
            int dupCount = 1;
            //Loop to find non duplicate name.
            while (true) {
                if (indexOfPoint >= 0) {
                    tmpName = prefix + "_" + dupCount + "." + suffix;
                } else {
                    tmpName = file + "_" + dupCount;
                }

                if (!similarNames.contains(tmpName)) {
                    break;
                }
                dupCount++;
            }

            return tmpName;
        } else {
            return file;
        }
    }

    /**
     * If file is duplicate with current binder's files, rename it.
     * Like 1_1.jpg
     *
     * @param file
     * @param filesList
     * @return
     */
    public static String getUniqueNameInList(String file, List<File2> filesList) {

        if (CollectionUtils.isEmpty(filesList)) {
            return file;
        }

        List<String> uniques = new ArrayList<>(filesList.size());
        for (File2 f : filesList) {
            if (f.getName() != null) {
                uniques.add(f.getName());
            }
        }

        return getUniqueFileName(file, uniques);
    }

    /**
     * Each name is checked on its own against the same uniques list, which is not extended with
     * earlier results.
     */
    public static List<String> getUniqueNames(List<File2> filesList, List<String> uniques) {

        List<String> result = new ArrayList<>(filesList.size());
        for (File2 f : filesList) {
            result.add(getUniqueFileName(f.getName(), uniques));
        }

        return result;
    }

    public static String getFileTitle(File2 file) {
        String title = CoreFileUtils.getFileExtension(file);

        if (TextUtils.isEmpty(title) && file != null) {
            title = PageHelper.getTypeName(file.getFirstPage());
        }

        return title;
    }

    public static boolean hasLinkedFiles(PageElementsSource source, File2 file) {
        if (source != null && file != null) {
            List<BinderPage> pageList = file.getPages();

            if (pageList != null) {
                for (BinderPage page : pageList) {
                    // One element on any page is enough. A null source, file or page list returns
                    // false.
                    if (source.getPageElements(page).size() > 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Check if the owner of the board holding this file is the current user.
     *
     * @param signatureFile
     * @return True if the board owner is the current user.
     */
    private static boolean isPublicLinkEnabled(File2 signatureFile) {
        // A fresh Board carries only the file's object id. The result is true only when the owner
        // reported for that id is the current user.
        Board board = new Board();
        board.setObjectId(signatureFile.getObjectId());
        BoardUserGroup ownerUser = board.getOwner();

        return ownerUser != null && ownerUser.isMyself2();
    }

    /**
     * Validate page item under specified time.
     *
     * @param pageItem
     * @param timeValid the allowed time span, or -1 for no limit
     * @return True if the distance between the current time and the page item's
     * time is within timeValid.
     */
    public static boolean isWithinTime(PageItem pageItem, long timeValid) {
        boolean result = false;
        if (pageItem == null) {
            return false;
        }

        long accountTime = SessionManager.getInstance().getPermissions().getCurrentTime();
        long fileTime = pageItem.getId();

        // -1 disables the limit. The difference is absolute, so either order counts. Example:
        // current time 10000, item id 9000, timeValid 500 gives 1000 > 500, so false.
        result = (timeValid == -1) ? true : (Math.abs(accountTime - fileTime) <= timeValid);

        return result;
    }

    public static boolean isTimeWithin(File2 file, long timeValid) {
        if (file == null) {
            return false;
        }

        long accountTime = SessionManager.getInstance().getPermissions().getCurrentTime();
        long fileTime = file.getCreatedTime();

        // Same rule as isWithinTime, measured from the file's created time.
        return (timeValid == -1) ? true : (Math.abs(accountTime - fileTime) <= timeValid);
    }

    private static boolean hasFileLink(File2 file) {
        BoardUserGroup fileOwner = file.getCreator();
        return (fileOwner != null && fileOwner.isMyself2());
    }

    public static boolean isDeletedFile(File2 file) {
        // Requires a non-null file. A null resource counts as not deleted.
        return isInvalidFileType(file.getResource());
    }

    public static boolean isInvalidFileType(Resource resource) {
        if (resource != null) {
            return isSupportedType(resource.getName());
        }
        return false;
    }

    private static boolean isSupportedType(String fileName) {
        if (fileName != null) {
            // An empty or null name returns false. Otherwise the suffix is lowercased with the
            // default locale before the DateChecks test.
            String fileType = TextUtils.isEmpty(fileName) ? null : DateChecks.getSuffix(fileName).toLowerCase();
            return (fileType != null && DateChecks.isSupportedSuffix(fileType));
        }
        return false;
    }

    /**
     * The folder path ("Contracts/2024") of the file with that id among the files; "" for a file at
     * the top level, null when the file is not among them.
     */
    public static String getFilePath(String fileId, List<File2> files) {
        if (TextUtils.isEmpty(fileId) || files == null) {
            return null;
        }
        for (File2 file : files) {
            if (file != null && fileId.equals(file.getId())) {
                List<String> names = new ArrayList<>();
                for (Folder folder = file.getParent(); folder != null; folder = folder.getParent()) {
                    if (!TextUtils.isEmpty(folder.getName())) {
                        names.add(0, folder.getName());
                    }
                }
                return TextUtils.join("/", names);
            }
        }
        return null;
    }

    public static int getFileIconForExtension(String fileType) {
        return getFileIconRes(fileType);
    }

    public static int getFileIconDrawable(String fileType) {
        return getFileIconRes(fileType);
    }

    public static int getIconResource(String fileType) {
        return getFileIconRes(fileType);
    }

    public static int getFileTypeIcon(String fileType) {
        return getFileIconRes(fileType);
    }

    /**
     * The name made unique among the names of the items: File2 items (their names) or names.
     */
    public static String getUniqueName(String name, List<?> items) {
        if (CollectionUtils.isEmpty(items)) {
            return name;
        }
        List<String> names = new ArrayList<>(items.size());
        for (Object item : items) {
            if (item instanceof File2) {
                if (((File2) item).getName() != null) {
                    names.add(((File2) item).getName());
                }
            } else if (item != null) {
                names.add(item.toString());
            }
        }
        return getUniqueFileName(name, names);
    }

    public static String makeUniqueName(String name, List<String> names) {
        return getUniqueFileName(name, names);
    }

    public static String buildNewName(String name, List<String> names) {
        return getUniqueFileName(name, names);
    }

    public static String buildUniqueTitle(String name, List<String> names) {
        return getUniqueFileName(name, names);
    }

    public static String makeUniquePath(String name, List<File2> files) {
        return getUniqueNameInList(name, files);
    }

    public static String formatFileNames(String name, List<File2> files) {
        return getUniqueNameInList(name, files);
    }

    public static String getSubFiles(String name, List<File2> files) {
        return getUniqueNameInList(name, files);
    }

    /** The names the files get in the target, each unique among the target's names. */
    public static List<String> getFileIds(List<File2> files, List<String> targetNames) {
        return getUniqueNames(files, targetNames);
    }

    public static List<String> resolveFileList(List<File2> files, List<String> targetNames) {
        return getUniqueNames(files, targetNames);
    }

    public static List<String> toIdList(List<File2> files, List<String> targetNames) {
        return getUniqueNames(files, targetNames);
    }

    public static List<String> buildFileNames(List<File2> files, List<String> targetNames) {
        return getUniqueNames(files, targetNames);
    }

    public static String getDisplayName(EntityBase file) {
        return getDisplayFileName(file);
    }

    public static String getDisplayTitle(EntityBase file) {
        return getDisplayFileName(file);
    }

    public static String getTitle(EntityBase file) {
        return getDisplayFileName(file);
    }

    public static String getFileBaseName(EntityBase file) {
        return getRawFileName(file);
    }

    /** The type label of the file (its extension, the e-sign suffix, or its page type). */
    public static String getFileType(File2 file) {
        return getFileName(file);
    }

    public static String getFileTypeLabel(File2 file) {
        return getFileName(file);
    }

    public static String getTypeName(File2 file) {
        return getFileTitle(file);
    }

    /** A contact card (a .vcf file). */
    public static boolean isContactFile(File2 file) {
        return file != null && "vcf".equalsIgnoreCase(BitmapUtil.getExtension(file.getName()));
    }

    public static boolean canViewSignActivities(SignatureFile file, boolean canEdit) {
        return isEditableByUser(file, canEdit);
    }

    public static boolean canShareSignFile(SignatureFile file) {
        return canSendFile(file);
    }

    public static boolean canDownloadSignFile(SignatureFile file) {
        return hasAttachment(file);
    }

    /** The e-sign has both its converted PDF and the one with the certificate (the user picks). */
    public static boolean hasSignatureContent(SignatureFile file) {
        return hasPreviewFile(file);
    }

    public static boolean hasMultipleConvertedPdfs(SignatureFile file) {
        return hasPageContent(file);
    }

    public static boolean isEmailItemVisible(PageItem item, long timeValid) {
        return isWithinTime(item, timeValid);
    }

    public static boolean isSignatureDeletable(SignatureFile file) {
        return file != null && file.isDeletable();
    }

    /** The file may be deleted now: within the delete window, by the rules of canDeleteFile. */
    public static boolean isDeletable(File2 file, long timeValid) {
        if (file == null) {
            return false;
        }
        return canDeleteFile(file, isTimeWithin(file, timeValid), new Board(file.getObjectId()).getWorkflow(), false);
    }

    public static boolean isFileDeletable(File2 file, long timeValid) {
        return isDeletable(file, timeValid);
    }

    /** The same with the window already checked; the binder's owner may delete any file. */
    public static boolean isDeletable(File2 file, boolean timeValid, boolean isBinderOwner, boolean readOnly) {
        if (file == null) {
            return false;
        }
        if (isBinderOwner && !readOnly) {
            return true;
        }
        return canDeleteFile(file, timeValid, new Board(file.getObjectId()).getWorkflow(), readOnly);
    }

    /** A public link may be made by the file's creator or the binder's owner. */
    public static boolean isPublicLinkAllowed(Object presenter, File2 file) {
        return file != null && (hasFileLink(file) || isPublicLinkEnabled(file));
    }

    // The Files tab calls these under its own names.

    /** The file is within the delete time window (ms; -1 = no limit), as isTimeWithin. */
    public static boolean isDeleteTimeValid(File2 file, long timeLimit) {
        return isTimeWithin(file, timeLimit);
    }

    public static boolean isItemDeleteTimeValid(PageItem item, long timeLimit) {
        return isWithinTime(item, timeLimit);
    }

    /**
     * The file-level delete rule of the Files tab: never in a read-only folder nor for a file kind
     * the ACL refuses; the binder's owner may delete any file, others a file they may access while
     * the delete time window lasts.
     */
    public static boolean canDelete(File2 file, boolean deleteTimeValid, boolean isOwner, boolean readOnly) {
        if (file == null || readOnly || !isFileAllowed(file)) {
            return false;
        }
        return isOwner || (deleteTimeValid && canAccessFile(file));
    }

    public static void shareFile(PageElementsSource source, File2 file, String url) {
        dispatchFileShare(source, file, url);
    }
}
