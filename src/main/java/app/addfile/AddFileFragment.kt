/*
 * Lets the user add content to a binder: a chosen entry flag is turned into a picker, camera,
 * scanner, editor or other screen, and each result becomes an upload or a file created through the
 * presenter. onAddItemClick first merges the caller's bundle into the fragment arguments. The
 * binderFolder and requestFrom getters re-read those arguments on every access, so later callbacks
 * see the latest target folder and source. Picker results are replayed into onActivityResult under
 * pendingRequestCode, so they take the same path as camera results: MediaCapture, then onResult
 * and handleMessage, then the presenter. EventBus registration runs from onCreate to onDestroy,
 * and a progress dialog listener is created lazily while imports run.
 */
package app.addfile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.Parcelable
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.OAuthViewModel
import com.talmelor.central.auth.registerForAuthResult
import com.talmelor.service.docusign.DSActivity
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.scan.DocScanActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.binder.ui.webclip.WebClipFragment
import com.belrazo.binder.ui.webnote.WebNoteEditorFragment
import com.belrazo.mepsdk.R
import com.belrazo.mxvideo.util.MXCamerasUtil
import com.belrazo.util.Log
import app.contentlibrary.ContentLibraryListFragment
import app.core2.ApplicationDelegate
import app.collab.MepCoreManager
import app.events2.EventBus
import app.events2.Payload
import app.media3.ImageProcessor
import app.model.BinderPage
import app.model.Folder
import app.model.UserBinder
import app.mvp.MxPresenterFragment
import app.prinorio.PrinoRioFragment
import app.image.BinderUtil
import app.image.CameraIntents
import app.image.DateTextFormatter
import app.image.FileUtils2
import app.image.MediaCapture
import app.image.PageHelper
import app.image.VCardExporter
import docusign.DocuSignClient
import map.place.MapSearchFragment
import meet.config.MeetConfigState
import kotlinx.coroutines.launch
import java.io.File

/**
 * Subclasses supply the presenter type and openBinderSource. The fragment itself answers
 * FileImportFragment item clicks, ErrorHandler upload events and MediaCapture results, so all
 * three callback sources end up in this class.
 */
abstract class AddFileFragment<P : AddFilePresenter<*>> : MxPresenterFragment<P>(), FileImportFragment.ItemActionListener, ErrorHandler, MediaCapture.ResultCallback {

    // ============================================================
    // FILE PICKING
    // ============================================================

    protected lateinit var mUserBinder: UserBinder
    /**
     * Assigned only in the flag 60 branch of onAddItemClick, and only when the source is FILES.
     * onSubscribeEvent reads this field rather than binderFolder, so a whiteboard event gets null
     * here unless that branch ran earlier.
     */
    private var folder: Folder? = null

    /**
     * The request code a picker result is replayed under. pickPhotos sets 12 and pickVideos sets 5
     * right before launching, and onPhotoPicked and onPhotosPicked pass it to onActivityResult.
     * For example, a picked video arrives as onActivityResult(5, RESULT_OK, intent with that Uri
     * as data).
     */
    private var pendingRequestCode: Int = 0

    // File picking launchers
    private val videoLauncher = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { onPhotoPicked(it) }

    /**
     * Photos allow several selections, while the video launcher above returns at most one Uri.
     * Both still go through onActivityResult with pendingRequestCode.
     */
    private val photoLauncher = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia()
    ) { onPhotosPicked(it) }

    /**
     * On success, only a non-null result whose service is SERVICE_DOCUSIGN goes on to
     * doDocusignAuth. A result for any other service, and any failure, shows the error dialog. A
     * null success result is logged and otherwise ignored.
     */
    private val authLauncher = registerForAuthResult(this@AddFileFragment,
        success = { result ->
            Log.d(TAG, "auth success: $result")
            if (result != null) {
                when (result.service) {
                    OAuthViewModel.SERVICE_DOCUSIGN -> {
                        doDocusignAuth(result)
                    }

                    else -> {
                        AndroidUtils.showDsErrorDialog(requireContext())
                    }
                }
            }
        },
        failure = { errorCode, message ->
            Log.e(TAG, "auth failed: errorCode=$errorCode, message=$message")
            AndroidUtils.showDsErrorDialog(requireContext())
        })

    /**
     * Shows a spinner while DocuSignClient.saveAuthResult runs in lifecycleScope and dismisses it
     * on both outcomes. Success opens DSActivity for the current binder; failure shows the same
     * error dialog as a failed login.
     */
    private fun doDocusignAuth(result: AuthResult) {
        Log.d(TAG, "doDocusignAuth: ")
        ProgressHudManager.showSpinner(requireContext())
        DocuSignClient.saveAuthResult(lifecycleScope, result, {
            ProgressHudManager.dismiss2()
            startActivity(
                DSActivity.createIntentForBinder(
                    requireContext(),
                    mUserBinder
                )
            )
        }, { _, _ ->
            ProgressHudManager.dismiss2()
            AndroidUtils.showDsErrorDialog(requireContext())
        })
    }

    /**
     * Accepts any number of documents; a cancelled picker yields an empty list, which
     * onFilesPicked ignores.
     */
    private val documentLauncher =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments(), { onFilesPicked(it) })

    /**
     * PickContact yields null when the user cancels, which onDocumentPicked ignores.
     */
    private val contactLauncher =
        registerForActivityResult(ActivityResultContracts.PickContact(), { onDocumentPicked(it) })

    private val scanLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), { onScanResult(it) })

    /**
     * Ignores every result code except RESULT_OK. The upload waits until the user accepts the
     * confirm dialog, and the uploaded name is the last path segment of the file, so "/x/scan.pdf"
     * becomes "scan.pdf".
     */
    private fun onScanResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_OK) {
            AndroidUtils.confirmSaveFiles(context, true, mUserBinder, binderFolder) { _, _ ->
                val intent = activityResult.data
                val fileName = intent?.getStringExtra("file_name")
                Log.d(
                    BINDER_TAG,
                    "Doc Scan file created: $fileName"
                )
                // The scan result must carry a "file_name" extra; the !! throws if it is missing.
                presenter?.uploadResource(binderFolder, File(fileName!!).path, File(fileName).name);
            }
        }
    }

    /**
     * Left empty, so this fragment ignores requests to change add-file button visibility.
     */
    override fun setAddFileButtonVisible(module: String?, show: Boolean) {
    }

    /**
     * Recomputed on every read, so a BinderFolderVO that onAddItemClick merged into the arguments
     * is seen at once. requireArguments throws if the fragment has no arguments. On API 33 and
     * higher the typed getParcelable overload is used.
     */
    private val binderFolder: Folder?
        /**
         * @return Binder folder passed in the arguments, or null if none was passed
         */
        get() {
            var folder: Folder? = null
            if (requireArguments().containsKey("BinderFolderVO")) {
                val vo =
                    org.parceler.Parcels.unwrap<BinderFolderVO>(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            requireArguments().getParcelable(
                                "BinderFolderVO", android.os.Parcelable::class.java
                            )
                        else
                            requireArguments().getParcelable<Parcelable>(
                                "BinderFolderVO"
                            )
                    )
                // Parcels.unwrap turns the wrapped parcelable back into a BinderFolderVO before
                // converting it to the model Folder.
                folder = vo.toBinderFolder();
            }
            return folder
        }

    private fun onFilesPicked(files: List<Uri>) {
        Log.d(BINDER_TAG, "Pick files, {}", files)
        // An empty list means the picker was cancelled, so no confirm dialog is shown.
        if (files.isEmpty()) {
            return
        }
        // binderFolder is read again when the user confirms, not when the files were picked.
        AndroidUtils.confirmSaveFiles(context, true, mUserBinder, binderFolder) { _, _ ->
            presenter!!.uploadUris(files, binderFolder)
        }
    }

    private fun onDocumentPicked(uri: Uri?) {
        if (uri == null) return
        AndroidUtils.confirmSaveFiles(context, true, mUserBinder, binderFolder) { _, _ ->
            // export the picked contact to a local file before uploading
            val path = VCardExporter.saveContactVCard(activity, uri)
            // If saveContactVCard returns null, no export exists and nothing is uploaded, without
            // any message to the user.
            if (path != null) {
                val file = File(path)
                presenter?.uploadResource(binderFolder, path, file.name)
            }
        }
    }

    private fun onPhotoPicked(uri: Uri?) {
        if (uri == null) return
        // Wraps the single Uri as intent data so MediaCapture can treat it like a result from an
        // intent-based picker.
        onActivityResult(
            pendingRequestCode, android.app.Activity.RESULT_OK, Intent()
                .also { it.setData(uri) }
        )
    }

    private fun onPhotosPicked(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // Several Uris are packed into one intent by buildShareIntent and handled under the same
        // pending code.
        onActivityResult(pendingRequestCode, Activity.RESULT_OK, FileUtils2.buildShareIntent(uris))
    }

    // ============================================================
    // MEDIA CAPTURING
    // ============================================================

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Receives both real activity results (camera codes 3 and 6, map search 10, note editor
        // 300) and replayed picker results. MediaCapture gets this fragment as the ResultCallback,
        // along with the binder and the current target folder.
        super.onActivityResult(requestCode, resultCode, intent)
        MediaCapture.handleActivityResultWithOptions(
            activity, this,
            requestCode, resultCode, intent, true, mUserBinder, binderFolder
        )
    }

    /**
     * The callback of MediaCapture.ResultCallback; the message is handed straight to
     * handleMessage.
     */
    override fun onResult(msg: Message?) {
        handleMessage(msg);
    }

    /**
     * Only messages with what 1012 are handled, and arg1 selects the handler. For example, arg1 2
     * sends a list of ImageInfo to onPickPhotos. Any other arg1 or what value is ignored.
     */
    private fun handleMessage(msg: Message?) {
        if (msg == null) return
        when (msg.what) {
            1012 -> {

                when (msg.arg1) {
                    // The cast is unchecked; msg.obj must hold the type each branch expects, or a
                    // ClassCastException is thrown.
                    1, 6 -> onTakePhoto(msg.obj as ImageProcessor.ImageInfo)

                    8 -> onGeoLocation(msg.obj as ImageProcessor.ImageInfo)

                    2 -> onPickPhotos(msg.obj as List<ImageProcessor.ImageInfo>)

                    5 -> onTakeVideo(msg.obj as ImageProcessor.VideoInfo)

                    4 -> onPickVideos(msg.obj as ImageProcessor.VideoInfo)
                }
            }
        }
    }

    /**
     * The location text is built from the ImageInfo before createLocationFile runs.
     */
    private fun onGeoLocation(location: ImageProcessor.ImageInfo?) {
        Log.d(BINDER_TAG, "onGeoLocation()")
        if (location == null) {
            Log.e(BINDER_TAG, "Invalid parameters location=$location")
            return
        }
        // The folder is used only when the flow came from FILES; for "CHAT" or any other source
        // the file is created without a folder.
        val folder = if ("FILES" == requestFrom) this.binderFolder else null;

        // get location text
        val text = PageHelper.getLocationText(location, activity)
        presenter?.createLocationFile(location, folder, text)
    }


    /**
     * Null when the fragment has no arguments or REQUEST_FROM is not set. In either case every
     * "FILES" check fails and handlers pass a null folder.
     */
    private val requestFrom: String?
        get() {
            var from: String? = null
            if (arguments != null) {
                from = requireArguments().getString("REQUEST_FROM")
            }
            return from
        }

    /**
     * One picture goes to createImageFile2 and any other count goes to createImageFiles3. For
     * example, three pictures go to the batch call, and an empty non-null list also takes the
     * batch path.
     */
    private fun onPickPhotos(list: List<ImageProcessor.ImageInfo>?) {
        Log.d(BINDER_TAG, "onPickPhotos()")
        if (list == null) {
            Log.e(BINDER_TAG, "Invalid parameters pics=$list")
            return
        }
        val folder = if ("FILES" == requestFrom) binderFolder else null;
        if (list.size == 1) {
            val pic = list.get(0)
            presenter?.createImageFile2(pic, folder);
        } else {
            presenter?.createImageFiles3(list, folder)
        }
    }

    private fun onPickVideos(`in`: ImageProcessor.VideoInfo?) {
        if (`in` == null) return;
        Log.d(BINDER_TAG, "onPickVideos() - succeed")
        // Picked videos call createVideoFile2 without the third argument that onTakeVideo passes.
        val folder = if ("FILES" == requestFrom) binderFolder else null;
        presenter?.createVideoFile2(`in`, folder)
    }

    private fun onTakePhoto(taken: ImageProcessor.ImageInfo?) {
        // Orientation is unlocked before the null check, so the lock taken in takePhoto is
        // released even when the capture produced nothing.
        AndroidUtils.lockOrientation(false, activity);
        if (taken == null) return;
        Log.d(BINDER_TAG, "onTakePhoto() succeed")
        val folder = if ("FILES" == requestFrom) binderFolder else null;
        presenter?.createImageFile2(taken, folder)
    }

    private fun onTakeVideo(`in`: ImageProcessor.VideoInfo?) {
        // Releases the orientation lock from takeVideo before the null check, as in onTakePhoto.
        AndroidUtils.lockOrientation(false, activity);
        if (`in` == null) return;
        Log.d(BINDER_TAG, "onTakeVideo() succeed")
        val folder = if ("FILES" == requestFrom) binderFolder else null;
        presenter?.createVideoFile2(`in`, folder, true)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate, so events stop when the fragment is destroyed.
        EventBus.unregister(this);
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registration in onCreate lets onSubscribeEvent receive events through the fragment's
        // whole life.
        EventBus.register(this) // Will receive subscribed events
    }

    @org.greenrobot.eventbus.Subscribe
    fun onSubscribeEvent(payload: Payload) {
        val from = requestFrom
        // Acts only on payload type 262 and only when the source is CHAT or FILES. The title is
        // the localized Whiteboard string, an underscore and the formatted current time. The page
        // size is the screen size in the order returned by getScreenSize.
        if (payload.type == 262 && ("CHAT" == from || "FILES" == from)) {
            val title =
                ApplicationDelegate.getString2(R.string.Whiteboard) + "_" + DateTextFormatter.formatCurrentDateTime(
                    activity
                )
            val size = AndroidUtils.getScreenSize(requireActivity().application)
            // The FILES case uses the folder field set by the flag 60 branch, and payload data
            // must be a BinderPage.
            presenter!!.createWhiteboardFile(if ("FILES" == from) this.folder else null, size[0], size[1], title, payload.getData() as BinderPage)
        }
    }

    override fun onAddItemClick(
        client: View.OnClickListener?,
        flag: Int,
        view: View?,
        bundle: Bundle?
    ) {

        // Arguments are created when missing so the bundle below has a place to go, and the
        // getters that call requireArguments do not throw.
        if (arguments == null) {
            setArguments(Bundle())
        }
        // The old folder is removed first, so a bundle without a BinderFolderVO clears the target
        // instead of keeping the last one.
        if (requireArguments().containsKey("BinderFolderVO")) {
            requireArguments().remove("BinderFolderVO")
        }
        // This rewrite must happen before binderFolder and requestFrom are read, here and in every
        // later result callback.
        requireArguments().putAll(bundle)

        // A snapshot of the target folder taken after the merge, used by the branches below.
        val folder = this.binderFolder;

        // Each known flag selects one entry; a flag that matches none falls into the final else.
        if (9 == flag) {
            openBinderSelector()
        } else if (320 == flag) {
            takePhoto();
        } else if (330 == flag) {
            takeVideo();
        } else if (300 == flag) {
            pickPhotos()
        } else if (310 == flag) {
            pickVideos();
        } else if (60 == flag) {
            // The flag 60, 50, 80, 8 and 500 branches expect a non-null bundle; the first four
            // dereference it with !!.
            val from = bundle!!.getString("REQUEST_FROM")
            val title =
                ApplicationDelegate.getString2(R.string.Whiteboard) + "_" + DateTextFormatter.formatCurrentDateTime(
                    activity
                )
            val size = AndroidUtils.getScreenSize(requireActivity().application)
            // Only CHAT and FILES sources sync a board. The FILES case also stores the folder,
            // which onSubscribeEvent later reads when the matching event arrives.
            if (presenter != null) {
                if ("CHAT" == from) {
                    presenter!!.syncLocalBoard(null, size[0], size[1], title)
                } else if ("FILES" == from) {
                    this.folder = folder
                    presenter!!.syncLocalBoard(folder, size[0], size[1], title)
                }
            }

        } else if (50 == flag) {
            val from = bundle!!.getString("REQUEST_FROM")
            if ("CHAT" == from) {
                // Request code 300 sends the editor's result back through onActivityResult. CHAT
                // passes no folder and FILES passes the merged one.
                WebNoteEditorFragment.createNote(
                    activity, this, 300, null,
                    mUserBinder
                )
            } else if ("FILES" == from) {
                WebNoteEditorFragment.createNote(
                    activity, this, 300, folder,
                    mUserBinder
                )
            }
        } else if (40 == flag) {
            openLocalStorage();
        } else if (80 == flag) {
            val from = bundle!!.getString("REQUEST_FROM")
            if ("CHAT" == from) {
                WebClipFragment.startWebClip(mUserBinder, null as Folder?)
            } else if ("FILES" == from) {
                WebClipFragment.startWebClip(mUserBinder, folder)
            }

        } else if (500 == flag) {
            // cancelUpload decides whether anything more happens; when it returns false,
            // RepositoriesFragment opens with the caller's bundle.
            if (!presenter!!.cancelUpload(folder)) {
                UIDeviceHelper.startStackActivity(
                    activity,
                    MXStackActivity::class.java,
                    RepositoriesFragment::class.java.name,
                    bundle
                )
            }
        } else if (110 == flag) {
            // Meet configuration state is reset before the location search opens.
            MeetConfigState.reset()
            openLocation()
        } else if (35 == flag) {
            // A binder without a board id throws here (as a null intent would in startActivity).
            startActivity(
                mUserBinder.boardId!!.let { boardId ->
                    NewActionActivity.createIntentForType(
                        requireContext(),
                        boardId,
                        if (MepCoreManager.getInstance().boardManager.isNewActionEnabled) 79 else 200
                    )
                }
            )
        } else if (70 == flag) {
            openBinderClip()
        } else if (10 == flag) {
            openBinderSource()
        } else if (100 == flag) {
            openLocalContact()
        } else if (11 == flag) {
            scanDoc()
        } else if (24 == flag) {
            // The tag is cleared on the view before the click is forwarded to the caller's
            // listener.
            view!!.setTag(R.id.tag_key_2, null)
            client?.onClick(view)
        } else if (8 == flag) {
            // Builds the content library arguments. E-sign is enabled only outside social meets
            // and user boards, and never from FILES. For example, from "actions" it stays on, but
            // files are turned off.
            val args = Bundle()
            args.putString("binder_id", mUserBinder.boardId);
            val from = bundle!!.getString("REQUEST_FROM")
            args.putString("REQUEST_FROM", from);
            args.putBoolean(
                "arg_enable_esign_in_content_library",
                !BinderUtil.isSocialMeet(
                    mUserBinder
                ) && !mUserBinder.isUserBoard && !("FILES" == from)
            );
            if ("actions" == from) {
                args.putBoolean("arg_enable_file_in_content_library", false);
            }
            // The target folder is passed on only from FILES and only when one was merged, wrapped
            // with Parcels as binderFolder expects to unwrap it.
            if ("FILES" == from && folder != null) {
                // pass target folder vo
                val vo: BinderFolderVO = BinderFolderVO()
                vo.copyFrom(folder);
                val parcelable = org.parceler.Parcels.wrap(vo)
                args.putParcelable("BinderFolderVO", parcelable);
            }

            // Actions and to-dos have the same conditions as e-sign, and are also off for boards
            // where isAcd or isSr is true.
            val actionsSupported =
                !BinderUtil.isSocialMeet(
                    mUserBinder
                ) && !mUserBinder.isAcd && !mUserBinder.isSr && !mUserBinder.isUserBoard && !("FILES" == from);
            Log.d(
                TAG,
                "onFileEntryClick: ENTRY_ID_CONTENT_LIBRARY, actionsSupported=$actionsSupported"
            )
            args.putBoolean(
                "arg_is_support_transaction",
                actionsSupported
            );
            args.putBoolean(
                "arg_enable_todo_in_content_library",
                actionsSupported
            );
            UIDeviceHelper.startStackActivityWithTag(
                activity, MXStackActivity::class.java,
                ContentLibraryListFragment::class.java.name, args, ContentLibraryListFragment::class.java.name
            )
        } else if (31 == flag) {
            // Flags 31, 32, 33 and 34 open NewActionActivity with types 10, 20, 30 and 40. Like
            // flag 35, each needs a non-null boardId.
            startActivity(
                mUserBinder.boardId!!.let { boardId ->
                    NewActionActivity.createIntentForType(
                        requireContext(),
                        boardId,
                        10
                    )
                }
            )
        } else if (37 == flag) {
            startActivity(
                mUserBinder.boardId!!.let { boardId ->
                    NewActionActivity.createJumioIntent(
                        requireContext(),
                        boardId,
                        "Jumio"
                    )
                }
            )
        } else if (32 == flag) {
            startActivity(
                mUserBinder.boardId!!.let { boardId ->
                    NewActionActivity.createIntentForType(
                        requireContext(),
                        boardId,
                        20
                    )
                }
            )
        } else if (33 == flag) {
            startActivity(
                mUserBinder.boardId!!.let { boardId ->
                    NewActionActivity.createIntentForType(
                        requireContext(),
                        boardId,
                        30
                    )
                }
            )
        } else if (34 == flag) {
            startActivity(
                mUserBinder.boardId!!.let { boardId ->
                    NewActionActivity.createIntentForType(
                        requireContext(),
                        boardId,
                        40
                    )
                }
            )
        } else if (36 == flag) {
            // An unlinked client goes through the login dialog first; a linked client opens
            // DSActivity at once.
            if(!DocuSignClient.isLinked()) {
                showLoginRequiredDialog()
            } else {
                startActivity(DSActivity.createIntentForBinder(requireContext(), mUserBinder))
            }
        } else {
            ApplicationDelegate.getInstance().nullState
        }
    }

    /**
     * Cancel only dismisses the dialog; Connect goes on to onLoginRequiredConfirmed.
     */
    private fun showLoginRequiredDialog() {
        com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.Login_required))
            .setMessage(getString(R.string.ds_login_required_message))
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.Connect, ::onLoginRequiredConfirmed)
            .show()
    }

    private fun onLoginRequiredConfirmed(di: DialogInterface?, i: Int) {
        // Runs in lifecycleScope, so the token fetch and the auth launch are cancelled if the
        // fragment's lifecycle ends first. The result returns through authLauncher.
        lifecycleScope.launch {
            Log.d(TAG, "onFileEntryClick: ENTRY_ID_DOCUSIGN. connecting...")
            val token = DocuSignClient.getAccessToken()
            authLauncher.launch(
                OAuthActivity.createIntent(
                    requireActivity(),
                    OAuthViewModel.SERVICE_DOCUSIGN,
                    token,
                    DocuSignClient.getAuthId()
                )
            )
        }
    }

    /**
     * Opens the binder selector with fixed display options. The UserBinderVO and BinderFolderVO
     * parcelables are copied unchanged from the arguments, and each is null when absent.
     */
    private fun openBinderSelector() {
        val b = Bundle()
        b.putString("sourceBoardId", mUserBinder.boardId)
        b.putBoolean("show_files", true)
        b.putBoolean("show_create_binder", false)
        b.putBoolean("show_current_binder", true)
        b.putBoolean("show_binder_directly", true)
        b.putInt("action_id", 121)
        val event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requireArguments().getParcelable("UserBinderVO", Parcelable::class.java) else
            requireArguments().getParcelable<Parcelable>("UserBinderVO")
        b.putParcelable("UserBinderVO", event)
        val vo2 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requireArguments().getParcelable("BinderFolderVO", Parcelable::class.java) else requireArguments().getParcelable<Parcelable>("BinderFolderVO");
        b.putParcelable(
            "BinderFolderVO",
            vo2
        );
        UIDeviceHelper.startStackActivityWithTag(
            activity,
            MXStackActivity::class.java,
            PrinoRioFragment::class.java.getName(),
            b, "select_binder_fragment"
        )
    }

    /**
     * The listener for the importing dialog. It is created in onClosed, and the listener nulls
     * this field through clearDialogReference when it is invoked.
     */
    private var progress: MXAlertDialog.DismissListener? = null

    /**
     * Shows the error code and the message as given, with no retry.
     */
    override fun onError7(error: Int, message: String?) {
        val msg = message
        AndroidUtils.showUploadErrorDialog(
            context,
            error,
            msg
        );
    }

    override fun onReady() {
        // dismiss progress
        val listener = progress
        // Nothing is dismissed if onClosed never created a listener.
        if (listener != null) {
            MXAlertDialog.dismissAlert(listener)
        }
    }

    override fun onClosed() {
        // show progress

        // lazy create
        if (progress == null) {
            progress = MXAlertDialog.DismissListener { clearDialogReference() }
        }
        MXAlertDialog.showAlert(
            activity, getString(
                R.string.Importing_is_in_progress_Large_files_or_slow_network_connection_may_cause_longer_time_to_complete_this_operation
            ), progress
        )
    }

    private fun clearDialogReference() {
        progress = null
    }

    /**
     * Handles the binder entry; implemented by subclasses.
     */
    abstract fun openBinderSource()

    private fun openLocalContact() {
        Log.d(BINDER_TAG, "openLocalContact()")
        // A detached fragment has no activity, so the method returns without requesting anything.
        // The methods below follow the same rule.
        val context = activity ?: return
        permissionHelper.requestByCode(
            context,
            20130,
        ) {
            // The launch runs inside the requestByCode callback; the contact comes back to
            // onDocumentPicked.
            contactLauncher.launch(null)
        }
    }

    private fun scanDoc() {
        Log.d(BINDER_TAG, "scanDoc()")
        val context = activity ?: return
        permissionHelper.requestByCode(
            context,
            20290
        ) {
            // DocScanActivity is started through scanLauncher, so its result goes to onScanResult.
            scanLauncher.launch(Intent(context, DocScanActivity::class.java))
        }
    }

    private fun openBinderClip() {
        val context = activity ?: return
        permissionHelper.requestByCode(
            context,
            20140
        ) {

            // A meeting in progress blocks the clip with an alert. A missing front camera (id -1)
            // is only logged, with nothing shown to the user.
            if (LiveMeetManager.isMeetInProgress()) {
                MXAlertDialog.showAlert(
                    ApplicationDelegate.getContext(),
                    ApplicationDelegate.getString2(R.string.Concurrent_Audio_Device),
                    null
                )
            } else {
                Log.d(BINDER_TAG, "all permission already granted, prepare binder clip...")
                if (MXCamerasUtil.getFrontCameraId() == -1) {
                    Log.i(BINDER_TAG, "no camera can do binder clip...")
                } else {
                    Navigator.navigateToBinderClipAtPageView2(
                        context, mUserBinder, binderFolder
                    )
                }
            }
        }
    }

    private fun takePhoto() {
        Log.d(BINDER_TAG, "takePhoto()")
        val context = activity ?: return
        permissionHelper.requestByCode(
            context,
            20170
        ) {
            // Orientation stays locked while the camera runs; onTakePhoto releases it. Code 3
            // marks the result for MediaCapture.
            AndroidUtils.lockOrientation(true, activity);
            CameraIntents.startCameraCapture(
                this,
                3,
            )
        }
    }

    private fun takeVideo() {
        Log.d(BINDER_TAG, "takeVideo()")
        val context = activity ?: return
        permissionHelper.requestByCode(
            context,
            20171
        ) {
            AndroidUtils.lockOrientation(true, activity);
            // Code 6 identifies the video capture result when it returns to onActivityResult.
            CameraIntents.startVideoCapture(this, 6)
        }
    }

    private fun openLocation() {
        Log.d(BINDER_TAG, "openLocation()")
        val context = activity ?: return
        permissionHelper.requestByCode(
            context,
            20180,
        ) {
            // Request code 10 sends the map search result back through onActivityResult.
            UIDeviceHelper.launchFromFragment(
                activity,
                this,
                10, MXStackActivity::class.java,
                MapSearchFragment::class.java.name, null, null
            )
        }
    }

    private fun openLocalStorage() {
        Log.d(BINDER_TAG, "openLocalStorage()")
        val context = activity ?: return
        permissionHelper.requestByCode(
            context,
            20150,
        ) {
            try {
                // If no app can handle the document request, a toast is shown instead of a crash.
                documentLauncher.launch(arrayOf("*/*"))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                Toast.makeText(getContext(), R.string.Unable_to_access_files, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    private fun pickPhotos() {
        Log.d(BINDER_TAG, "pickPhotos()")
        val context = activity ?: return
        permissionHelper.requestByCode(
            context,
            20151,
        ) {
            // The code is set before launch because onPhotosPicked reads it when the result
            // arrives.
            pendingRequestCode = 12
            photoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }

    private fun pickVideos() {
        Log.d(BINDER_TAG, "pickVideos()")
        val context = activity ?: return
        permissionHelper.requestByCode(
            context,
            20152
        ) {
            // The code must be set before launch; onPhotoPicked replays the picked video under it.
            pendingRequestCode = 5
            videoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
        }
    }

    companion object {
        /**
         * Log tags: TAG is used for auth and dialog flows, and BINDER_TAG for picking and capture.
         */
        private const val TAG = "AddFileFragment"
        private const val BINDER_TAG = "BinderFragment"
    }
}
