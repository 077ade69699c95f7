/*
 * Builds the launch Intents for a page-viewing screen, and hosts the PageViewFragment that acts on
 * the extras those Intents carry. Each static factory puts the binder id, an optional entity value
 * object and mode flags into the Intent. onCreate passes the Intent extras to the fragment as its
 * arguments. onResume and onNewIntent run handleIntentExtras, which carries out one-shot requests
 * such as signing, annotation or whiteboard, then removes their keys so a later resume does not
 * repeat them. The activity is registered on EventBus from onCreate until onDestroy, and it
 * finishes itself when a payload of type 266 arrives.
 */
package com.belrazo.binder.ui.pageview;

import app.mvp.MxActivity;

import parcel.ParcelUtils;

import app.events2.EventBus;
import app.events2.Payload;

import app.image.FragmentUtil;

import app.util.StringUtils;

import app.model.Board;
import app.model.EntityBase;
import app.model.File2;
import app.model.BinderPage;
import app.model.SignatureFile;
import app.model.Task2;
import app.model.Transaction;
import app.model.Folder;
import app.model.UserBinder;

import flow.SelectableItem;

import org.greenrobot.eventbus.Subscribe;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

/**
 * Activity that owns a single PageViewFragment; back handling, intent handling and the page
 * actions all go through the pageFragment field.
 */
public class PagerActivity extends MxActivity {

    private static final String TAG = "PagerActivity";
    /**
     * Set in onCreate. On first creation it is a new instance. After recreation it is looked up by
     * container id, so the fragment that Android restored is reused rather than duplicated.
     */
    private PageViewFragment pageFragment;

    /**
     * Passes sequence -1 and no destination binder, so the fragment's last event timestamp falls
     * back to -1 when handleIntentExtras reads it.
     */
    public static Intent getStartIntent(Context context, Board binder, EntityBase openedAttachment) {
        return getStartIntentWithSequence(context, binder, openedAttachment, -1, null);
    }

    /**
     * Delegates with justShowThisFile false and with no folder and no extra bundle.
     */
    public static Intent getStartIntentWithSequence(Context context, Board binder, EntityBase openedAttachment, long sequence, String binderId) {
        return buildIntent(context, binder, openedAttachment, sequence, binderId, false, null, null);
    }

    /**
     * Throws IllegalArgumentException for a null binder, while getViewIntent, getSignatureIntent,
     * getTodoIntent and buildTransactionIntent log a warning and return null instead. Example: a
     * File2 attachment becomes a BinderFileVO holding its object id and item id under "entity".
     * Any other EntityBase subtype, or null, adds no entity extra at all.
     */
    public static Intent buildIntent(Context context, Board binder, EntityBase openedAttachment, long sequence, String binderId, boolean justShowThisFile, BinderFolderVO folder, Bundle extras) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        } else {
            // Every factory in this class resolves its target with the same Navigator key, 7, so
            // all of them open the same screen.
            Intent intent = new Intent(context, Navigator.getActivityClass(7));
            intent.putExtra("binderId", binder.getObjectId());
            intent.putExtra("file_page_feed_sequence", sequence);
            // A null or empty destination binder id is skipped, so the key is present only when a
            // real id was given.
            if (!StringUtils.isNullOrEmpty(binderId)) {
                intent.putExtra("extra_args_content_library_dst_binder_id", binderId);
            }

            // Stored under "BinderFolderVO". getBinderClipIntent and getCommentIntent use the key
            // "folder", so a reader must look up the key that matches the factory used.
            if (folder != null) {
                intent.putExtra("BinderFolderVO", ParcelUtils.wrap(folder));
            }

            intent.putExtra("extra_just_show_this_file", justShowThisFile);
            if (openedAttachment != null) {
                // Only File2 and BinderPage are converted. Both value objects carry just the
                // object id and item id, so the receiving side has to resolve the full entity from
                // those two ids.
                EntityVO vo;
                if (openedAttachment instanceof File2) {
                    vo = new BinderFileVO();
                    vo.setObjectId(openedAttachment.getObjectId());
                    vo.setItemId(openedAttachment.getId());
                    intent.putExtra("entity", ParcelUtils.wrap(vo));
                } else if (openedAttachment instanceof BinderPage) {
                    vo = new BinderPageVO();
                    vo.setObjectId(openedAttachment.getObjectId());
                    vo.setItemId(openedAttachment.getId());
                    intent.putExtra("entity", ParcelUtils.wrap(vo));
                }
            }

            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from an
            // Application context rather than an Activity; without it, startActivity fails at
            // runtime.
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // The caller's extras are merged last, so any key they contain replaces the value set
            // above. For example, an "extra_just_show_this_file" entry in extras overrides the
            // justShowThisFile argument.
            if (extras != null) {
                intent.putExtras(extras);
            }

            return intent;
        }
    }

    /**
     * Returns null and logs a warning when binder or attachment is null, so callers must check the
     * result. No sequence extra is written, so handleIntentExtras reads the default of -1. An
     * attachment that is neither File2 nor BinderPage yields an Intent with no "entity" extra.
     */
    public static Intent getViewIntent(Context context, Board binder, EntityBase openedAttachment, boolean justShowThisFile, boolean viewOnly, boolean canDoPositionComments, boolean showMoreButton) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        } else if (openedAttachment == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        } else {
            Intent intent = new Intent(context, Navigator.getActivityClass(7));
            intent.putExtra("binderId", binder.getObjectId());
            EntityVO vo;
            if (openedAttachment instanceof File2) {
                vo = new BinderFileVO();
                vo.setObjectId(openedAttachment.getObjectId());
                vo.setItemId(openedAttachment.getId());
                intent.putExtra("entity", ParcelUtils.wrap(vo));
            } else if (openedAttachment instanceof BinderPage) {
                vo = new BinderPageVO();
                vo.setObjectId(openedAttachment.getObjectId());
                vo.setItemId(openedAttachment.getId());
                intent.putExtra("entity", ParcelUtils.wrap(vo));
            }

            intent.putExtra("extra_just_show_this_file", justShowThisFile);
            intent.putExtra("extra_is_view_only", viewOnly);
            intent.putExtra("extra_is_show_more_button", showMoreButton);
            intent.putExtra("extra_can_do_position_comments", canDoPositionComments);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            return intent;
        }
    }

    /**
     * Requires binder, signature file and attachment to be non-null, and returns null otherwise.
     * The view flags match getViewIntent, with the two transaction flags added.
     */
    public static Intent getSignatureIntent(Context context, Board binder, SignatureFile signatureFile, EntityBase openedAttachment, boolean justShowThisFile, boolean viewOnly, boolean isTransactionTc, boolean isFromTransactionOverview, boolean showMoreButton, boolean canDoPositionComments) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        } else if (signatureFile == null) {
            Log.w(TAG, "getStartIntent: no signatureFile object!");
            return null;
        } else if (openedAttachment == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        } else {
            Intent intent = new Intent(context, Navigator.getActivityClass(7));
            intent.putExtra("binderId", binder.getObjectId());
            EntityVO vo;
            if (openedAttachment instanceof File2) {
                vo = new BinderFileVO();
                vo.setObjectId(openedAttachment.getObjectId());
                vo.setItemId(openedAttachment.getId());
                intent.putExtra("entity", ParcelUtils.wrap(vo));
            } else if (openedAttachment instanceof BinderPage) {
                vo = new BinderPageVO();
                vo.setObjectId(openedAttachment.getObjectId());
                vo.setItemId(openedAttachment.getId());
                intent.putExtra("entity", ParcelUtils.wrap(vo));
            }

            // The signature file goes into a BinderFileVO through copyFrom, so that it can be
            // wrapped as a parcelable extra under "signatureFile".
            BinderFileVO file = new BinderFileVO();
            file.copyFrom(signatureFile);
            intent.putExtra("signatureFile", ParcelUtils.wrap(file));
            intent.putExtra("extra_just_show_this_file", justShowThisFile);
            intent.putExtra("extra_is_view_only", viewOnly);
            intent.putExtra("extra_is_show_more_button", showMoreButton);
            intent.putExtra("extra_is_transaction_tc", isTransactionTc);
            intent.putExtra("extra_is_from_transaction_overview", isFromTransactionOverview);
            intent.putExtra("extra_can_do_position_comments", canDoPositionComments);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            return intent;
        }
    }

    // Horizontal padding keeps its initial value plus the inset; top and bottom take the inset only.
    private static WindowInsetsCompat applyWindowInsets(Rect initialPadding, View view, WindowInsetsCompat insets) {
        // Only system-bar insets are used. Example: an initial left padding of 16 plus a bar inset
        // of 24 gives a left padding of 40, while the top becomes just the bar inset and the
        // layout's own top padding is dropped.
        Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(initialPadding.left + barInsets.left, barInsets.top, initialPadding.right + barInsets.right, barInsets.bottom);
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }

    /**
     * The note editor is always hidden first. If the page container is visible, the press only
     * hides the panel. Otherwise the default back action runs only if the fragment does not
     * intercept the press and no sign panel is showing. Example: with the sign panel open and the
     * container hidden, the press is swallowed. With a null fragment, back does nothing.
     */
    @Override
    protected void handleBackPressed() {
        if (this.pageFragment != null) {
            ((PageViewFragment) this.pageFragment).hideNoteEditor();
            if (((PageViewFragment) this.pageFragment).isPageContainerVisible()) {
                ((PageViewFragment) this.pageFragment).hidePanel();
            } else if (!this.pageFragment.interceptBackPressed() && !((PageViewFragment) this.pageFragment).isSignPanelShowing()) {
                super.handleBackPressed();
            }

        }
    }

    /**
     * Always true; the back action is further limited by handleBackPressed.
     */
    protected boolean allowsBackNavigation() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_page_detail);
        // Turns off the decor fitting, so content draws under the system bars and the insets
        // listener below must pad the root view instead.
        WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
        View rootView = findViewById(R.id.root);
        // The padding is captured once, before the listener is set. Each insets pass then starts
        // from the layout's original padding, so repeated dispatches do not add the insets again
        // and again.
        Rect initialPadding = new Rect(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), rootView.getPaddingBottom());
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> applyWindowInsets(initialPadding, v, insets));
        // A null state means first creation: a new fragment gets the Intent extras as its
        // arguments. On recreation the fragment manager has already restored the fragment, so
        // adding another would stack a duplicate.
        if (savedInstanceState == null) {
            this.pageFragment = (PageViewFragment) Fragment.instantiate(this, PageViewFragment.class.getName());
            Intent intent = this.getIntent();
            // getExtras can be null when the Intent has no extras, in which case the fragment is
            // added with null arguments.
            Bundle args = intent != null ? intent.getExtras() : null;
            FragmentUtil.addFragmentToContent(this.getSupportFragmentManager(), this.pageFragment, args, "PageView");
        } else {
            // Finds the restored fragment in the content container. Every later use of
            // pageFragment depends on this lookup.
            this.pageFragment = (PageViewFragment) FragmentUtil.findFragmentById(this.getSupportFragmentManager(), R.id.layout_content_container);
        }

        // Pairs with unregister in onDestroy. Between the two calls, payloads posted on the bus
        // reach onSubscribeEvent.
        EventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.unregister(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent must come first: onResume, which Android calls after onNewIntent, reads
        // getIntent, and it would otherwise still see the first Intent.
        super.onNewIntent(intent);
        this.setIntent(intent);
        // An Intent carrying a "flow" or "content_library" extra is not handled in place. It is
        // started as a new activity and this instance finishes, so that screen is rebuilt from the
        // new Intent.
        if (intent != null && (intent.hasExtra("flow") || intent.hasExtra("content_library"))) {
            this.startActivity(intent);
            this.finish();
        } else {
            // Runs now, and onResume runs it again right after. Each one-shot key is removed once
            // it is handled, so the second pass skips those actions.
            this.handleIntentExtras();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so any one-shot key still present on the Intent is acted on here.
        this.handleIntentExtras();
    }

    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        if (266 == payload.getType()) {
            Log.i(TAG, "onReceive: ACTION_CLOSE_PAGE_FROM_CONTENT_LIBRARY");
            this.finish();
        }

    }

    /**
     * Reads the current Intent on every call and handles the blocks in a fixed order: refresh,
     * whiteboard, annotation, sign, prepare-sign, view-sign, then web-doc. Each block removes its
     * trigger key so a later call does not repeat it. The timestamp line is the exception and runs
     * on every call.
     */
    private void handleIntentExtras() {
        Intent intent = super.getIntent();
        if (intent != null) {
            ((PageViewFragment) this.pageFragment).setLastEventTimestamp(intent.getLongExtra("file_page_feed_sequence", -1L));
            BinderPage page;
            Object object;
            Object objectVO;
            // The refresh flag must be both present and true. A page value object becomes a
            // BinderPage from its ids. A file value object becomes a File2 whose first page is
            // used as the scroll target.
            if (intent.hasExtra("@pageview_refresh@") && intent.getBooleanExtra("@pageview_refresh@", false)) {
                page = null;
                object = ParcelUtils.unwrap(intent.getParcelableExtra("entity"));
                if (object instanceof BinderPageVO) {
                    objectVO = (BinderPageVO) object;
                    page = new BinderPage();
                    page.setId(((EntityVO) objectVO).getItemId());
                    page.setObjectId(((EntityVO) objectVO).getObjectId());
                } else if (object instanceof BinderFileVO) {
                    objectVO = (BinderFileVO) object;
                    File2 file = new File2();
                    file.setId(((EntityVO) objectVO).getItemId());
                    file.setObjectId(((EntityVO) objectVO).getObjectId());
                    page = file.getFirstPage();
                }

                // A page is scrolled to only when one was built. An entity that is neither value
                // object leaves page null and nothing scrolls, but the flag is still removed.
                if (page != null) {
                    ((PageViewFragment) this.pageFragment).setLastEventTimestamp(intent.getLongExtra("file_page_feed_sequence", -1L));
                    ((PageViewFragment) this.pageFragment).scrollToPage(page);
                }

                intent.removeExtra("@pageview_refresh@");
            }

            // The key is removed only when a fragment exists. If pageFragment is null the key
            // stays and is retried on the next resume.
            if (intent.hasExtra("createTempWhiteBoard") && this.pageFragment != null) {
                ((PageViewFragment) this.pageFragment).showWhiteboardAnnotationTray();
                intent.removeExtra("createTempWhiteBoard");
            }

            if (intent.hasExtra("autoEnableAnno")) {
                boolean enableAnno = intent.getBooleanExtra("autoEnableAnno", false);
                // Removed before the value and fragment are checked, so the request is used up
                // even when it is false or there is no fragment.
                intent.removeExtra("autoEnableAnno");
                if (enableAnno && this.pageFragment != null) {
                    ((PageViewFragment) this.pageFragment).switchToAnnotationTray(true);
                }
            }

            // These keys come from buildPageIntent with SignMode.SIGN. "entity_file" is checked
            // before "entity_page": a file starts document signing through its SignatureFile form,
            // and a page starts file signing through its BinderPage form.
            if (intent.hasExtra("my_turn_to_sign")) {
                boolean enableSign = intent.getBooleanExtra("my_turn_to_sign", false);
                intent.removeExtra("my_turn_to_sign");
                if (enableSign && this.pageFragment != null) {
                    if (intent.hasExtra("entity_file")) {
                        object = (BinderFileVO) ParcelUtils.unwrap(intent.getParcelableExtra("entity_file"));
                        ((PageViewFragment) this.pageFragment).startSignForDocument(((BinderFileVO) object).toSignatureFile());
                    } else if (intent.hasExtra("entity_page")) {
                        objectVO = (BinderPageVO) ParcelUtils.unwrap(intent.getParcelableExtra("entity_page"));
                        ((PageViewFragment) this.pageFragment).startSignForFile(((BinderPageVO) objectVO).toBinderPage());
                    }
                }

                intent.removeExtra("my_turn_to_sign");
            }

            // Written by buildPageIntent with SignMode.PREPARING. Only an "entity_file" is acted
            // on, so a page attachment leads to no action, but the key is still removed.
            if (intent.hasExtra("continue_prep_sign")) {
                boolean enableSign = intent.getBooleanExtra("continue_prep_sign", false);
                if (enableSign && this.pageFragment != null && intent.hasExtra("entity_file")) {
                    object = (BinderFileVO) ParcelUtils.unwrap(intent.getParcelableExtra("entity_file"));
                    ((PageViewFragment) this.pageFragment).prepareSigning(((BinderFileVO) object).toSignatureFile());
                }

                intent.removeExtra("continue_prep_sign");
            }

            // Written by buildPageIntent with SignMode.VIEW. As with preparing, only a file entity
            // is shown, and the flag is removed whatever the outcome.
            if (intent.hasExtra("view_sign_file")) {
                boolean enableSign = intent.getBooleanExtra("view_sign_file", false);
                if (enableSign && this.pageFragment != null && intent.hasExtra("entity_file")) {
                    object = (BinderFileVO) ParcelUtils.unwrap(intent.getParcelableExtra("entity_file"));
                    ((PageViewFragment) this.pageFragment).showFile(((BinderFileVO) object).toSignatureFile());
                }

                intent.removeExtra("view_sign_file");
            }

            // The key is removed first. Only a BinderPageVO under "entity" is passed to
            // setSignFile. A File2 given to getWebDocIntent is stored as a BinderFileVO, which
            // leaves page null, so no action follows.
            if (intent.hasExtra("autoEditWebDoc")) {
                intent.removeExtra("autoEditWebDoc");
                page = null;
                if (intent.hasExtra("entity")) {
                    object = ParcelUtils.unwrap(intent.getParcelableExtra("entity"));
                    if (object instanceof BinderPageVO) {
                        page = ((BinderPageVO) object).toBinderPage();
                    }
                }

                if (page != null) {
                    ((PageViewFragment) this.pageFragment).setSignFile(page);
                }
            }

        }
    }

    /**
     * Throws on a null binder but accepts a null attachment, which simply adds no entity.
     * "autoEnableAnno" true makes handleIntentExtras switch the fragment to the annotation tray.
     * With callerAnnotationSdk true, the launch also gets FLAG_ACTIVITY_NO_ANIMATION.
     */
    public static Intent getAutoAnnotationIntent(Context context, Board binder, EntityBase openedAttachment, boolean callerAnnotationSdk) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        } else {
            Intent intent = new Intent(context, Navigator.getActivityClass(7));
            intent.putExtra("binderId", binder.getObjectId());
            EntityVO vo;
            if (openedAttachment != null) {
                if (openedAttachment instanceof File2) {
                    vo = new BinderFileVO();
                    vo.setObjectId(openedAttachment.getObjectId());
                    vo.setItemId(openedAttachment.getId());
                    intent.putExtra("entity", ParcelUtils.wrap(vo));
                } else if (openedAttachment instanceof BinderPage) {
                    vo = new BinderPageVO();
                    vo.setObjectId(openedAttachment.getObjectId());
                    vo.setItemId(openedAttachment.getId());
                    intent.putExtra("entity", ParcelUtils.wrap(vo));
                }
            }

            intent.putExtra("autoEnableAnno", true);
            intent.putExtra("caller_annotation_sdk", callerAnnotationSdk);
            if (callerAnnotationSdk) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }

            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            return intent;
        }
    }

    /**
     * Sets "startRecording"; this flag reaches the fragment through the arguments bundle that
     * onCreate builds from the extras on first creation.
     */
    public static Intent getRecordingIntent(Context context, Board binder, EntityBase openedAttachment) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        } else {
            Intent intent = new Intent(context, Navigator.getActivityClass(7));
            intent.putExtra("binderId", binder.getObjectId());
            EntityVO vo;
            if (openedAttachment != null) {
                if (openedAttachment instanceof File2) {
                    vo = new BinderFileVO();
                    vo.setObjectId(openedAttachment.getObjectId());
                    vo.setItemId(openedAttachment.getId());
                    intent.putExtra("entity", ParcelUtils.wrap(vo));
                } else if (openedAttachment instanceof BinderPage) {
                    vo = new BinderPageVO();
                    vo.setObjectId(openedAttachment.getObjectId());
                    vo.setItemId(openedAttachment.getId());
                    intent.putExtra("entity", ParcelUtils.wrap(vo));
                }
            }

            intent.putExtra("startRecording", true);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            return intent;
        }
    }

    /**
     * Takes its binder id from getBoardId instead of getObjectId and adds no entity. The folder,
     * when given, is converted by copyFrom and wrapped under "folder", next to the "binder-clip"
     * flag.
     */
    public static Intent getBinderClipIntent(Context context, UserBinder binder, Folder folder) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        } else {
            Intent intent = new Intent(context, Navigator.getActivityClass(7));
            intent.putExtra("binderId", binder.getBoardId());
            intent.putExtra("binder-clip", true);
            if (folder != null) {
                BinderFolderVO file = new BinderFolderVO();
                file.copyFrom(folder);
                intent.putExtra("folder", ParcelUtils.wrap(file));
            }

            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            return intent;
        }
    }

    /**
     * Throws on a null binder. There is no null check for the attachment, but instanceof is false
     * for null, so a null attachment just adds no entity. The caller's extras are merged last and
     * override keys written above.
     */
    public static Intent getCommentIntent(Context context, Board binder, Folder folder, EntityBase openedAttachment, Bundle extras) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        } else {
            Intent intent = new Intent(context, Navigator.getActivityClass(7));
            intent.putExtra("binderId", binder.getObjectId());
            if (folder != null) {
                BinderFolderVO file = new BinderFolderVO();
                file.copyFrom(folder);
                intent.putExtra("folder", ParcelUtils.wrap(file));
            }

            EntityVO vo;
            if (openedAttachment instanceof File2) {
                vo = new BinderFileVO();
                vo.setObjectId(openedAttachment.getObjectId());
                vo.setItemId(openedAttachment.getId());
                intent.putExtra("entity", ParcelUtils.wrap(vo));
            } else if (openedAttachment instanceof BinderPage) {
                vo = new BinderPageVO();
                vo.setObjectId(openedAttachment.getObjectId());
                vo.setItemId(openedAttachment.getId());
                intent.putExtra("entity", ParcelUtils.wrap(vo));
            }

            intent.putExtra("autoEnableComment", true);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            if (extras != null) {
                intent.putExtras(extras);
            }

            return intent;
        }
    }

    /**
     * Sets "createTempWhiteBoard". handleIntentExtras then opens the whiteboard annotation tray
     * once a fragment exists.
     */
    public static Intent getWhiteBoardIntent(Context context, Board binder, EntityBase openedAttachment) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        } else {
            Intent intent = new Intent(context, Navigator.getActivityClass(7));
            intent.putExtra("binderId", binder.getObjectId());
            EntityVO vo;
            if (openedAttachment != null) {
                if (openedAttachment instanceof File2) {
                    vo = new BinderFileVO();
                    vo.setObjectId(openedAttachment.getObjectId());
                    vo.setItemId(openedAttachment.getId());
                    intent.putExtra("entity", ParcelUtils.wrap(vo));
                } else if (openedAttachment instanceof BinderPage) {
                    vo = new BinderPageVO();
                    vo.setObjectId(openedAttachment.getObjectId());
                    vo.setItemId(openedAttachment.getId());
                    intent.putExtra("entity", ParcelUtils.wrap(vo));
                }
            }

            intent.putExtra("createTempWhiteBoard", true);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            return intent;
        }
    }

    /**
     * Sets "autoEditWebDoc". The flag has effect only for a BinderPage attachment, as
     * handleIntentExtras describes.
     */
    public static Intent getWebDocIntent(Context context, Board binder, EntityBase openedAttachment, boolean callerAnnotationSdk) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        } else {
            Intent intent = new Intent(context, Navigator.getActivityClass(7));
            intent.putExtra("binderId", binder.getObjectId());
            if (openedAttachment != null) {
                EntityVO vo;
                if (openedAttachment instanceof File2) {
                    vo = new BinderFileVO();
                    vo.setObjectId(openedAttachment.getObjectId());
                    vo.setItemId(openedAttachment.getId());
                    intent.putExtra("entity", ParcelUtils.wrap(vo));
                } else if (openedAttachment instanceof BinderPage) {
                    vo = new BinderPageVO();
                    vo.setObjectId(openedAttachment.getObjectId());
                    vo.setItemId(openedAttachment.getId());
                    intent.putExtra("entity", ParcelUtils.wrap(vo));
                }
            }

            intent.putExtra("autoEditWebDoc", true);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            return intent;
        }
    }

    /**
     * Uses sequence -1, the same default used when the sequence key is missing.
     */
    public static Intent getPageIntent(Context context, Board binder, EntityBase openedAttachment, PagerActivity.SignMode signMode, boolean callerAnnotationSdk, boolean autoEnableComment, Bundle extras) {
        return buildPageIntent(context, binder, openedAttachment, signMode, callerAnnotationSdk, autoEnableComment, extras, -1L);
    }

    /**
     * Unlike the other factories, this one stores the attachment under "entity_file" or
     * "entity_page", which are the keys the sign blocks in handleIntentExtras read. Example:
     * SignMode.SIGN with a File2 writes "my_turn_to_sign" true and "entity_file", which leads to
     * startSignForDocument. A null signMode writes no sign flag.
     */
    public static Intent buildPageIntent(Context context, Board binder, EntityBase openedAttachment, PagerActivity.SignMode signMode, boolean callerAnnotationSdk, boolean autoEnableComment, Bundle extras, long sequence) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        } else {
            Intent intent = new Intent(context, Navigator.getActivityClass(7));
            intent.putExtra("binderId", binder.getObjectId());
            EntityVO vo;
            if (openedAttachment != null) {
                if (openedAttachment instanceof File2) {
                    vo = new BinderFileVO();
                    vo.setObjectId(openedAttachment.getObjectId());
                    vo.setItemId(openedAttachment.getId());
                    intent.putExtra("entity_file", ParcelUtils.wrap(vo));
                } else if (openedAttachment instanceof BinderPage) {
                    vo = new BinderPageVO();
                    vo.setObjectId(openedAttachment.getObjectId());
                    vo.setItemId(openedAttachment.getId());
                    intent.putExtra("entity_page", ParcelUtils.wrap(vo));
                }
            }

            if (signMode == PagerActivity.SignMode.PREPARING) {
                intent.putExtra("continue_prep_sign", true);
            } else if (signMode == PagerActivity.SignMode.SIGN) {
                intent.putExtra("my_turn_to_sign", true);
            } else if (signMode == PagerActivity.SignMode.VIEW) {
                intent.putExtra("view_sign_file", true);
            }

            intent.putExtra("caller_annotation_sdk", callerAnnotationSdk);
            if (callerAnnotationSdk) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }

            intent.putExtra("file_page_feed_sequence", sequence);
            intent.putExtra("autoEnableComment", autoEnableComment);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // Merged after every key above, so the caller's extras can override them, sequence
            // included.
            if (extras != null) {
                intent.putExtras(extras);
            }

            return intent;
        }
    }

    public static Intent getTodoIntent(Context context, Board binder, Task2 todo, EntityBase openedAttachment, boolean justShowThisFile, boolean viewOnly, boolean isTransactionTc, boolean isFromTransactionOverview, boolean showMoreButton, boolean canDoPositionComments) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        } else if (todo == null) {
            Log.w(TAG, "getStartIntent: no todo object!");
            return null;
        } else if (openedAttachment == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        } else {
            Intent intent = new Intent(context, Navigator.getActivityClass(7));
            intent.putExtra("binderId", binder.getObjectId());
            EntityVO vo;
            if (openedAttachment instanceof File2) {
                vo = new BinderFileVO();
                vo.setObjectId(openedAttachment.getObjectId());
                vo.setItemId(openedAttachment.getId());
                intent.putExtra("entity", ParcelUtils.wrap(vo));
            } else if (openedAttachment instanceof BinderPage) {
                vo = new BinderPageVO();
                vo.setObjectId(openedAttachment.getObjectId());
                vo.setItemId(openedAttachment.getId());
                intent.putExtra("entity", ParcelUtils.wrap(vo));
            }

            BinderTodoVO file = new BinderTodoVO();
            file.copyFrom(todo);
            intent.putExtra("todo", ParcelUtils.wrap(file));
            intent.putExtra("extra_just_show_this_file", justShowThisFile);
            intent.putExtra("extra_is_view_only", viewOnly);
            intent.putExtra("extra_is_show_more_button", showMoreButton);
            intent.putExtra("extra_is_transaction_tc", isTransactionTc);
            intent.putExtra("extra_is_from_transaction_overview", isFromTransactionOverview);
            intent.putExtra("extra_can_do_position_comments", canDoPositionComments);
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            return intent;
        }
    }

    /**
     * Delegates with supportFileType false.
     */
    public static Intent getTransactionIntent(Context context, Board binder, Transaction transaction, EntityBase openedAttachment, SelectableItem mandatoryReadAttachmentVo, boolean justShowThisFile, boolean viewOnly, boolean isTransactionTc, boolean isFromTransactionOverview, boolean showMoreButton, boolean canDoPositionComments) {
        return buildTransactionIntent(context, binder, transaction, openedAttachment, mandatoryReadAttachmentVo, justShowThisFile, viewOnly, isTransactionTc, isFromTransactionOverview, showMoreButton, canDoPositionComments, false);
    }

    /**
     * Returns null with a warning when binder, transaction or attachment is null. The transaction
     * is converted into a BinderTransactionVO under "transaction". The mandatory-read item is
     * added only when non-null, and it is passed directly rather than wrapped.
     */
    public static Intent buildTransactionIntent(Context context, Board binder, Transaction transaction, EntityBase openedAttachment, SelectableItem mandatoryReadAttachmentVo, boolean justShowThisFile, boolean viewOnly, boolean isTransactionTc, boolean isFromTransactionOverview, boolean showMoreButton, boolean canDoPositionComments, boolean supportFileType) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        } else if (transaction == null) {
            Log.w(TAG, "getStartIntent: no flow object!");
            return null;
        } else if (openedAttachment == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        } else {
            Intent intent = new Intent(context, Navigator.getActivityClass(7));
            intent.putExtra("binderId", binder.getObjectId());
            EntityVO vo;
            if (openedAttachment instanceof File2) {
                vo = new BinderFileVO();
                vo.setObjectId(openedAttachment.getObjectId());
                vo.setItemId(openedAttachment.getId());
                intent.putExtra("entity", ParcelUtils.wrap(vo));
            } else if (openedAttachment instanceof BinderPage) {
                vo = new BinderPageVO();
                vo.setObjectId(openedAttachment.getObjectId());
                vo.setItemId(openedAttachment.getId());
                intent.putExtra("entity", ParcelUtils.wrap(vo));
            }

            BinderTransactionVO file = new BinderTransactionVO();
            file.copyFrom(transaction);
            intent.putExtra("transaction", ParcelUtils.wrap(file));
            intent.putExtra("extra_just_show_this_file", justShowThisFile);
            intent.putExtra("extra_is_support_file_type", supportFileType);
            intent.putExtra("extra_is_view_only", viewOnly);
            intent.putExtra("extra_is_show_more_button", showMoreButton);
            intent.putExtra("extra_is_transaction_tc", isTransactionTc);
            intent.putExtra("extra_is_from_transaction_overview", isFromTransactionOverview);
            intent.putExtra("extra_can_do_position_comments", canDoPositionComments);
            if (mandatoryReadAttachmentVo != null) {
                intent.putExtra("MandatoryReadAttachmentVO.KEY", mandatoryReadAttachmentVo);
            }

            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            return intent;
        }
    }

    /**
     * Used by buildPageIntent to choose one sign flag: PREPARING writes "continue_prep_sign", SIGN
     * writes "my_turn_to_sign" and VIEW writes "view_sign_file".
     */
    public static enum SignMode {
        PREPARING,
        SIGN,
        VIEW
    }
}
