/*
 * Renders the dashboard home screen as a vertical list of sections: team members, flows, projects,
 * live chat, service requests, upcoming and ongoing meets, quick links, feeds, client resources
 * and inbox. DashboardPresenter pushes data in through the DashboardView callbacks, and this
 * fragment turns each callback into visibility, adapter and text updates. onCreate builds the
 * presenter, the adapters and two activity-scoped view models. onViewCreated binds the views,
 * attaches the presenter and registers observers, which onDestroyView and onDestroy remove again.
 * showFeedGroups rebuilds the section order from the presenter's menu list, then fixes the feed
 * position, the top section's title and its spacing. Ongoing meets live in ongoingMeets and drive
 * an animated banner, a pulsing call icon and a picker dialog; transaction progress and network
 * state each use a lazily built indefinite Snackbar.
 */
package com.belrazo.mepsdk.dashboard;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.annotation.ImageElement;
import app.annotation.SignatureFieldElement;
import app.core2.ApplicationDelegate;
import app.span.NumberBadgeView;
import app.branding.BrandingManager;
import app.meet4.CallStarter;
import app.events3.EventCallback;
import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;
import app.collab.MepCoreManager;
import app.common.AppInfo;
import app.common.LoginLauncher;
import app.common.MeetUtil;
import app.contentlibrary.ContentLibraryListFragment;
import app.actionitem.ActionItem;
import app.actionitem.ActionItemBuckets;
import app.actionitem.ActionItemFragment;
import app.actionitem.AppEntry;
import app.actionitem.BinderEntry;
import app.actionitem.ClientResourcesViewModel;
import app.actionitem.ConversationListAdapter;
import app.actionitem.FlowListAdapter2;
import app.actionitem.InboxViewModel;
import app.actionitem.ProjectListFragment;
import app.actionitem.YourFlowsFragment;
import com.belrazo.mepsdk.dashboard.DashboardPresenter.MenuItemData;
import app.livechat.MEPClientDelegate;
import app.events2.Payload;
import app.call.CallHost;
import app.binder.MyProfileInteractorImpl;
import app.meet.MeetInfo;
import app.model.BinderEntity;
import app.model.BoardUserGroup;
import app.model.Feed2;
import app.model.GroupObject;
import app.model.UserBinder;
import app.model.UserRelation;
import app.mvp.MxPresenterFragment;
import app.notification.NotificationHelper;
import app.core.ParcelableUser;
import app.config.ChatSettingsStore;
import app.image.UserNames;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Observable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.dashboard.cif.CreateClientFlowWorkspaceActivity;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.sr.SRLayout;
import com.belrazo.mepsdk.subscription.GeneralFeedDetailActivity;
import com.belrazo.mepsdk.subscription.SubscriptionsActivity;
import com.belrazo.mepsdk.transaction.TransactionListActivity;
import com.belrazo.cards.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.ProgressLineView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DashboardFragment extends MxPresenterFragment<DashboardPresenter>
        implements DashboardView, View.OnClickListener, UpcomingMeetAdapter.UpcomingMeetClickListener, QuickLinkAdapter.OnQuickLinkClickListener, FeedAdapter.OnFeedClickListener, GroupObject.GroupListener {
    public static final String TAG = "d";
    private ConstraintLayout meetLayout;
    private TextView meetCountText;
    private TextView meetInfoText;
    /**
     * The picker built by showMeetPicker. It is kept so that a new picker, a changed meet list or
     * the join and cancel buttons can dismiss the one that is open.
     */
    private AlertDialog dialog;

    private RecyclerView projectsRecycler;
    private View projectMoreLayout;
    private TextView projectMoreCountText;
    private View yourProjectsLayout;
    private TextView yourProjectText;
    private ConversationListAdapter projectsAdapter;
    private LinearLayout itemsLayout;
    /**
     * Index into ongoingMeets chosen in the picker. showMeetPicker resets it to 0 because the
     * single-choice list opens with item 0 checked; if the user never taps a row, Join uses the
     * first meet.
     */
    private int selectedMeetIndex = 0;
    private EmptyRecyclerView meetsRecycler;
    private UpcomingMeetAdapter meetsAdapter;
    private QuickLinkLayout quickLinkLayout;
    private ConstraintLayout actionItemLayout;
    private ImageView projectArrowIcon;
    private ImageView projectChatIcon;

    private ImageView callIcon;
    private View callBackground;
    /**
     * Built lazily by the first startPulseAnimation call and reused after that; stays null until
     * an ongoing meet has been shown.
     */
    private AnimatorSet pulseAnimator;

    private View emptyMeetView;
    private View upcomingMeetLayout;
    private ConstraintLayout teamLayout;
    private TextView teamMoreCountText;
    private TextView yourTeamText;
    private RecyclerView teamMembersRecycler;
    private TeamMemberAdapter teamMembersAdapter;
    private View teamMoreLayout;
    private RecyclerView flowRecycler;
    private View flowMoreLayout;
    private ConstraintLayout flowGroupLayout;
    private View flowFirstPositionLayout;
    private ExUnreadBadgeTextView flowUnreadBadge;
    private FlowListAdapter2 flowAdapter;
    private TextView upcomingMeetText;

    private LinearLayout actionItemsLayout;
    private TextView actionItemsText;
    private TextView totalCountText;

    private TextView updatesText;
    private View updatesBadge;
    /**
     * Created on the first showTransactionProgress call. errorIcon, tryAgainText, processInfoText
     * and progressLine are looked up from its custom view, so they stay null until that first
     * call.
     */
    private Snackbar transactionSnackbar;
    private ConstraintLayout actionItemsCard;
    /**
     * Spinner inside the network-error snackbar's custom view; null until showNetworkError has
     * built that snackbar.
     */
    private ProgressBar networkProgress;

    private TextView flowHeaderText;
    private ACDLayout acdLayout;
    private YourFeedLayout yourFeedLayout;

    private ExUnreadBadgeTextView projectUnreadBadge;
    private ExUnreadBadgeTextView teamUnreadBadge;

    private ProgressLineView progressLine;
    private TextView processInfoText;
    private TextView tryAgainText;
    private ImageView errorIcon;
    private TextView welcomeText;
    private TextView userNameText;
    private View headerLayout1;
    private View headerLayout2;

    /**
     * Set when the user taps the intro card's button. It is saved in onSaveInstanceState and
     * restored in onCreate, so a dismissed card stays hidden after the fragment is recreated.
     */
    private boolean introCardGotIt;
    private View introCard;
    private TextView introCardSubtitle;

    private View yourTeamSpace;

    private MaterialButton startFlowButton;
    private ImageView poweredByIcon;

    private MaterialCardView clientResourcesCard;
    private AppCompatTextView clientResourcesSubtitle;

    private SRLayout srLayout;
    private InboxLayout inboxLayout;
    private Snackbar networkSnackbar;
    /**
     * Last list passed to setOngoingMeetData; null until the first call. onResume, the banner
     * click and the picker all read it.
     */
    private List<UserBinder> ongoingMeets;
    private View qrCodeLayout;
    private ImageView qrCodeImage;
    private View guideline;

    /**
     * Set once a customized team group has been shown. After that, updateTeamCount keeps the "View
     * More" text instead of switching to a member count.
     */
    private boolean viewMoreShown = false;

    /**
     * Starts at 0, so the first nonzero header measurement is always reported.
     */
    private int lastHeight = 0;

    /**
     * Chosen in onCreate. When true, the second header keeps its drawable background and its
     * height is reported to heightListener; when false, it is filled with the primary color.
     */
    private boolean useHeaderImage = false;

    @Override
    public void onCallFailed() {
        UIDeviceHelper.showCallFailedDialog(getContext());
    }

    /**
     * Both client flags share this single callback, and a change to any property of either one
     * redraws every team member row. It is registered in onViewCreated and removed in
     * onDestroyView.
     */
    private Observable.OnPropertyChangedCallback observableListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int propertyId) {
            if (observable == MEPClientInternal.getAnotherFlag()
                    || observable == MEPClientInternal.getOfficeHourFlag()) {
                teamMembersAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Any message hides the transaction snackbar. onCountsChanged queues message 0 five seconds
     * after a failure, and the try-again click removes it so the snackbar is not hidden while the
     * retry runs.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideTransactionProgress();
        }
    };
    private InboxViewModel actionItemViewModel;
    /**
     * The action item card appears only for a non-empty list. Example: three items with two unread
     * set the total text from the x_Action_Items plural with count 3, and show the updates badge
     * with x_New formatted with 2.
     */
    private Observer<List<UserBinder>> actionItemsObserver = new Observer<List<UserBinder>>() {
        @Override
        public void onChanged(List<UserBinder> infoCtaListPair) {
            if (infoCtaListPair != null && infoCtaListPair.size() > 0) {
                actionItemsCard.setVisibility(View.VISIBLE);
                totalCountText.setText(getResources().getQuantityString(R.plurals.x_Action_Items,
                                       infoCtaListPair.size(),
                                       infoCtaListPair.size()));

                // The unread count is read once when the list changes rather than observed, so the
                // badge only refreshes when the visible item list is emitted again.
                int totalNewCount = actionItemViewModel.getUnreadCount().get();

                if (totalNewCount > 0) {
                    updatesBadge.setVisibility(View.VISIBLE);
                    updatesText.setText(ApplicationDelegate.getFormattedString(R.string.x_New, totalNewCount));
                } else {
                    updatesBadge.setVisibility(View.GONE);
                }

            } else {
                actionItemsCard.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Asks the presenter to reload ongoing meets, which then come back through setOngoingMeetData.
     * The dialog is dismissed even when the presenter is null.
     */
    private void onDismissConfirmed(DialogInterface d, int whichButton) {
        if (presenter != null) {
            presenter.refreshOngoingMeets();
        }
        d.dismiss();
    }

    /**
     * Static because it touches no fragment state; it only closes the dialog.
     */
    private static void onDismissCancelled(DialogInterface d, int whichButton) {
        d.dismiss();
    }

    /**
     * Records the row tapped in the single-choice list; onJoinSelected reads it when Join is
     * pressed.
     */
    private void onMeetSelected(DialogInterface d, int n) {
        selectedMeetIndex = n;
    }

    /**
     * If the client delegate has a join listener, the host app decides how to join and receives a
     * MeetInfo. Otherwise the call starts here through CallStarter. Only that local path resets
     * the index, and showMeetPicker resets it again before the next picker opens.
     */
    private void onJoinSelected(DialogInterface d, int whichButton) {
        dialog.dismiss();
        UserBinder meet = ongoingMeets.get(selectedMeetIndex);
        EventCallback<CallHost> meetListener = ((MEPClientDelegate)MEPClient.getClientDelegate()).getJoinMeetListener();
        if (meetListener != null) {
            Log.i(TAG, "Click join button: notify callback");
            meetListener.onEvent(null, new MeetInfo(meet));
        } else {
            joinMeeting(meet);
            selectedMeetIndex = 0;
        }
    }

    /**
     * CallStarter either starts a new call or joins the running one for this binder;
     * requireContext throws if the fragment is not attached.
     */
    private void joinMeeting(UserBinder binder) {
        new CallStarter(requireContext(), binder)
                .startOrJoinCall();
    }

    /**
     * Dismisses the stored picker rather than the callback's DialogInterface; while the picker is
     * showing, both refer to the same dialog.
     */
    private void onMeetSelectCancelled(DialogInterface d, int whichButton) {
        dialog.dismiss();
    }

    /**
     * Drives meetLayout's height from the height animator in setOngoingMeetData. requestLayout is
     * needed because writing LayoutParams.height alone does not trigger a new measure pass.
     */
    private ValueAnimator.AnimatorUpdateListener updateListener = (ValueAnimator animation) -> {
        int height = (int)animation.getAnimatedValue();
        meetLayout.getLayoutParams().height = height;
        meetLayout.requestLayout();
    };

    /**
     * Kept in a field so that onDestroyView can remove this exact listener object; a fresh method
     * reference would not match the registered one.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::onLayoutChanged;

    private void onLayoutChanged() {
        reportHeight();
    }

    /**
     * Notifies the listener only when the measured header height changes, so repeated layout
     * passes do not spam it. This is registered only when the header image is used.
     */
    private void reportHeight() {
        int height = headerLayout2.getHeight();
        if (lastHeight != height) {
            lastHeight = height;
            if (heightListener != null) {
                heightListener.onHeightChanged(height);
            }
        }
    }

    /**
     * Receives the second header's height in pixels from reportHeight, and only while
     * useHeaderImage is true.
     */
    public interface HeightListener {
        void onHeightChanged(int height);
    }

    /**
     * Set by the host through setHeightListener; reportHeight skips the call while it is null.
     */
    private HeightListener heightListener;

    public void setHeightListener(HeightListener listener) {
        heightListener = listener;
    }

    @Override
    public void onMeetingClicked(UserBinder meet) {
        // Opens the meet details screen for the tapped upcoming meet, with this fragment passed
        // along and the last flag set to false.
        MeetUtil.openMeetDetailsForRestart(getHostActivity(), this, meet, false);
    }

    /**
     * Creates a new instance of {@link DashboardFragment}.
     *
     * @return A new instance of fragment {@link DashboardFragment}.
     */
    public static DashboardFragment newInstance(boolean showIntroCard, boolean showWelcomeMessage, boolean embeddable) {
        // The intro-card and welcome flags are written only when true and read with a default of
        // false, so "absent" and "false" behave the same. The embeddable flag is always written.
        DashboardFragment fragment = new DashboardFragment();
        Bundle arguments = new Bundle();
        if (showIntroCard) {
            arguments.putBoolean("show_intro_card", true);
        }
        if (showWelcomeMessage) {
            arguments.putBoolean("show_welcome_msg", true);
        }
        arguments.putBoolean("embeddable_fragment", embeddable);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onMeetingsAdded(Collection<UserBinder> meets) {
        // Newly added meets go to the service request section; the null check covers calls made
        // before the view exists.
        if (srLayout != null) {
            srLayout.addBinders(meets);
        }
    }

    @Override
    public void onCountsChanged(int total, int done, int failed) {
        // Values: total items, items done and items failed in the pending transaction batch.
        Log.d(TAG, "updateProcessView " + total + " - " + done + " - " + failed);
        // Example: total 5, done 2, failed 0 gives progress 2 < 5, so the bar shows 0.4. Total 5,
        // done 3, failed 2 gives progress 5 with failures, so the error row shows and auto-hides
        // after 5 s. Total 5, done 5 hides the snackbar, and so does a total of 0.
        if (total > 0) {
            if (total == done) {
                hideTransactionProgress();
            } else {
                Log.d(TAG, "updateProcessView VISIBLE");
                // This must run before the fields below are used, because errorIcon, tryAgainText,
                // processInfoText and progressLine are created inside showTransactionProgress.
                showTransactionProgress();
                int progress = done + failed;
                if (progress < total) {
                    errorIcon.setVisibility(View.GONE);
                    tryAgainText.setVisibility(View.GONE);
                    processInfoText.setText(R.string.Processing_transactions);
                    // Failed items count toward progress, so the bar fills as items finish whether
                    // they succeed or not.
                    progressLine.setProgress((float) progress / (float) total);
                } else if (failed > 0) {
                    Log.d(TAG, "updateProcessView Error VISIBLE");
                    errorIcon.setVisibility(View.VISIBLE);
                    tryAgainText.setVisibility(View.VISIBLE);
                    processInfoText.setText(getString(R.string.Failed_processing_out_of, failed, total));
                    progressLine.setProgress(0f);
                    // Auto-hides the failure message after 5000 ms unless the try-again click
                    // removes this queued message first.
                    messageHandler.sendEmptyMessageDelayed(0, 5000);
                }
            }
        } else {
            hideTransactionProgress();
        }
    }

    @Override
    public void showChannelInfos(List<AppEntry> channelInfos) {
        // Appends channel entries to the quick link section; skipped when the layout is not bound
        // yet.
        if (quickLinkLayout != null) {
            quickLinkLayout.appendLinks(channelInfos);
        }
    }

    @Override
    public void showFeedEntries(List<Feed2> feeds) {
        // Feed entries are shown as quick links in the same section.
        if (quickLinkLayout != null) {
            quickLinkLayout.showLinks(feeds);
        }
    }

    @Override
    public void showChannelInfo(List<AppEntry> channelInfo) {
        // Updates existing quick link entries in place, while showChannelInfos appends new ones.
        if (quickLinkLayout != null) {
            quickLinkLayout.updateLinks(channelInfo);
        }
    }

    @Override
    public void onChannelsAdded(List<BinderEntity> channels) {
        // Unlike onChannelsUpdated, this and the other conversation callbacks below call acdLayout
        // without a null check, so they rely on onViewCreated having run.
        acdLayout.addConversations(channels);
    }

    @Override
    public void onChannelsUpdated(List<BinderEntity> channels) {
        if (acdLayout != null) {
            acdLayout.setACDData(channels);
        }
    }

    @Override
    public void onChannelsRemoved(List<BinderEntity> channels) {
        acdLayout.removeConversations(channels);
    }

    @Override
    public void showChannels(List<BinderEntity> channels) {
        // Replaces the live chat section's conversations with the given channel list.
        acdLayout.updateConversations(channels);
    }

    @Override
    public void showContacts(List<AppEntry> contacts) {
        // A null or empty contact list hides the whole quick link section instead of leaving an
        // empty one.
        if (quickLinkLayout != null) {
            if (contacts == null || contacts.isEmpty()) {
                quickLinkLayout.setVisibility(View.GONE);
            } else {
                quickLinkLayout.setVisibility(View.VISIBLE);
                quickLinkLayout.setQuickLinksData(contacts);
            }
        }
    }

    @Override
    public void showMessage(String msg){
        // Opens the live meet screen with an empty bundle; the message text is not passed along.
        Bundle b = new Bundle();
        Navigator.navigateToLiveMeet(getContext(), b);
    }

    @Override
    public void onQuickLinkClick(AppEntry entry) {
        // The "more" entry is recognized by reference to QuickLinkAdapter.moreItem and opens the
        // full quick link list. Every other entry goes to the registered QuickLinkHandler, and
        // nothing happens if none is registered.
        if (entry == QuickLinkAdapter.moreItem) {
            Log.d(TAG, "onItemClick: click more");
            UIDeviceHelper.startStackActivityWithTag(getContext(),
                                                     Navigator.getActivityClass(8),
                                                     QuickLinkListFragment.class.getName(),
                                                     null,
                                                     "QuickLinkListFragment");
        } else {
            Log.d(TAG, "onItemClick: click item -> {}", entry);
            MEPClientInternal.QuickLinkHandler handler = MEPClientInternal.getQuickLinkHandler();
            if (handler != null) {
                handler.onQuickLink(null, null, entry, null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One dispatcher for the views that register this fragment as listener in onViewCreated,
        // plus the try-again text inside the transaction snackbar.
        int id = v.getId();
        if (id == R.id.layout_relation_more) {
            UIDeviceHelper.startStackActivityWithTag(getHostActivity(),
                                                     Navigator.getActivityClass(8),
                                                     YourTeamFragment.class.getName(), null,
                                                     "YourTeamFragment");
        } else if (id == R.id.layout_project_more) {
            UIDeviceHelper.startStackActivityWithTag(getHostActivity(),
                                                     Navigator.getActivityClass(8),
                                                     ProjectListFragment.class.getName(), null,
                                                     ProjectListFragment.TAG);
        } else if (id == R.id.ex_meet_layout) {
            onOngoingMeetClick();
        } else if (id == R.id.layout_action_items) {
            Intent intent = TransactionListActivity.createIntent(getHostActivity());
            getHostActivity().startActivity(intent);
        } else if (id == R.id.tv_try_again) {
            if (presenter != null) {
                presenter.processPending();
                messageHandler.removeMessages(0);
            }
        } else if (id == R.id.powered_by_belrazo) {
            // Tapping the logo calls LoginLauncher.launch with the host activity and the flag set
            // to true.
            LoginLauncher.launch(getHostActivity(), true);
        } else if (id == R.id.ex_action_item_layout) {
            UIDeviceHelper.startStackActivityWithTag(getHostActivity(),
                                                     Navigator.getActivityClass(8),
                                                     ActionItemFragment.class.getName(), null,
                                                     ActionItemFragment.class.getSimpleName());
        } else if (id == R.id.iv_meet_dismiss) {
            showDismissDialog();
        }
    }

    private void showDismissDialog() {
        // Confirming goes through onDismissConfirmed, which reloads the ongoing meets; cancel only
        // closes the dialog.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(getString(R.string.Dismiss_meeting_alert))
               .setMessage(getString(R.string.Dismiss_meeting_alert_msg))
               .setPositiveButton(R.string.Dismiss, this::onDismissConfirmed)
               .setNegativeButton(R.string.Cancel, DashboardFragment::onDismissCancelled);
        builder.show();
    }

    private ClientResourcesViewModel resourceViewModel;

    /**
     * The client resources card is shown only for a positive count. The subtitle uses the x_Items
     * plural, for example "3" with quantity 3. The null checks cover counts that arrive before or
     * after the view is bound.
     */
    private Observer<Integer> resourceCountObserver = new Observer<Integer>() {
        @Override
        public void onChanged(Integer count) {
            if (clientResourcesCard != null) {
                clientResourcesCard.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
            if (clientResourcesSubtitle != null) {
                clientResourcesSubtitle.setText(getResources().getQuantityString(R.plurals.x_Items, count, count));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The presenter and adapters are built here, once per fragment instance, so a recreated
        // view reuses the same objects.
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        if (savedInstanceState != null) {
            // Restores the intro card dismissal so shouldShowIntroCard stays false after
            // recreation.
            introCardGotIt = savedInstanceState.getBoolean("intro_card_got_it");
        }

        presenter = new DashboardPresenter();
        presenter.setData(null);

        teamMembersAdapter = new TeamMemberAdapter(getHostActivity(), new TeamMemberAdapter.OnMemberClickListener() {
            @Override
            public void onMemberClick(UserRelation relation) {
                // The chat opens from the online-status callback, so it waits until observeOnline
                // reports a value.
                MyProfileInteractorImpl.getInstance().observeOnline(isOnline -> openChat(relation, isOnline));
            }

            // Returns null to satisfy the Kotlin function type; the online flag is passed in but
            // the chat intent is built from the relation alone.
            private kotlin.Unit openChat(UserRelation relation, Boolean isOnline) {
                Intent intent = OpenChat.ChatActivity.newIntent(getHostActivity(), relation);
                OpenChat.ChatActivity.launch(getHostActivity(), intent);
                return null;
            }

            @Override
            public void onCallClick(UserBinder binder, UserRelation relation) {
                // Goes through the presenter; a non-null binder member result comes back in
                // onStatusLoaded.
                startAudioCall2(binder, relation);
            }
        }, TeamMemberAdapter.ViewStyle.CARD);
        projectsAdapter = new ConversationListAdapter(getHostActivity());
        flowAdapter = new FlowListAdapter2(getHostActivity());
        meetsAdapter = new UpcomingMeetAdapter(getHostActivity(), this);

        // useHeaderImage is decided once per instance. When it is true, onViewCreated tracks
        // the header height instead of painting it with the primary color.
        if (!AndroidUtils.isSiteNameEnabled(getHostActivity())) {
            // The header image is used only when the site name is disabled and the
            // dashboard_header drawable is valid; otherwise useHeaderImage stays false.
            boolean invalid = AndroidUtils.isResourceImageInvalid(getContext(), R.drawable.dashboard_header);
            useHeaderImage = !invalid;
        }
        // Both view models are scoped to the host activity, so they are shared with other
        // fragments of that activity and outlive this fragment's view.
        actionItemViewModel = new ViewModelProvider(getHostActivity()).get(InboxViewModel.class);
        resourceViewModel = new ViewModelProvider(getHostActivity()).get(ClientResourcesViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In embeddable mode, the inflater is cloned with the branding theme so the layout is
        // styled by that theme instead of the host's. rootView is also what getContext returns,
        // which carries the theme to later dialogs and inflation.
        if (isEmbeddable()) {
            int themeRes = BrandingManager.getInstance().getThemeRes(requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
            ContextThemeWrapper embeddableTheme = new ContextThemeWrapper(requireContext(), themeRes);
            LayoutInflater customInflater = inflater.cloneInContext(embeddableTheme);
            rootView = customInflater.inflate(R.layout.fragment_dashboard, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        Log.i(TAG, "onViewCreated");

        itemsLayout = v.findViewById(R.id.items_layout);
        welcomeText = v.findViewById(R.id.tv_welcome);
        // The second argument, 0, is the fallback color passed to the lookup.
        int onPrimaryColor = AndroidUtils.getOnPrimaryColor(requireContext(), 0);
        welcomeText.setTextColor(onPrimaryColor);
        // One flag controls the welcome text and both header layouts; updateSectionTitles and
        // updateSectionSpacing read it again to decide the top section's title and space.
        boolean showWelcome = shouldShowWelcome();
        welcomeText.setVisibility(showWelcome ? View.VISIBLE : View.GONE);

        userNameText = v.findViewById(R.id.tv_user_name);
        userNameText.setTextColor(onPrimaryColor);
        // The display name is refreshed again in hideProgress once loading finishes.
        userNameText.setText(UserNames.getUserDisplayName(MyProfileInteractorImpl.getInstance().getPermissions()));
        headerLayout1 = v.findViewById(R.id.ll_dashboard_head1);
        headerLayout1.setVisibility(showWelcome ? View.VISIBLE : View.GONE);

        headerLayout2 = v.findViewById(R.id.v_dashboard_head2);
        // With a header image, the height is tracked on each layout pass; without one, the header
        // gets the primary color and is never reported.
        if (useHeaderImage) {
            headerLayout2.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } else {
            int primaryColor = AndroidUtils.getPrimaryColor(requireContext(), 0);
            headerLayout2.setBackgroundColor(primaryColor);
        }
        headerLayout2.setVisibility(showWelcome ? View.VISIBLE : View.GONE);

        meetLayout = v.findViewById(R.id.ex_meet_layout);
        meetLayout.setOnClickListener(this);
        meetCountText = v.findViewById(R.id.tv_meet_count);
        meetInfoText = v.findViewById(R.id.tv_meet_info);

        actionItemLayout = (ConstraintLayout)v.findViewById(R.id.ex_action_item_layout);
        actionItemLayout.setOnClickListener(this);

        acdLayout = (ACDLayout)v.findViewById(R.id.acd_layout);
        // The live chat section is visible only when the group has live chat enabled.
        acdLayout.setVisibility(MepCoreManager.getInstance().getUserManager().getGroup().isLiveChatEnabled() ? View.VISIBLE : View.GONE);
        acdLayout.setOnClickListener(this);

        srLayout = v.findViewById(R.id.sr_layout);
        inboxLayout = v.findViewById(R.id.inbox_layout);
        teamMembersRecycler = v.findViewById(R.id.recyclerView_team_members);
        teamMembersRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        teamMembersRecycler.setAdapter(teamMembersAdapter);
        // Stays hidden until onItemsPaged receives members while flows are visible.
        teamMembersRecycler.setVisibility(View.GONE);

        // Must run before showFeedGroups and onItemsPaged, both of which use introCard and
        // introCardSubtitle.
        setupIntroCard(v);

        teamLayout = v.findViewById(R.id.dashboard_item_team_layout);
        teamMoreLayout = v.findViewById(R.id.layout_relation_more);
        teamMoreLayout.setOnClickListener(this);
        teamMoreLayout.setVisibility(View.GONE);
        teamMoreCountText = v.findViewById(R.id.tv_relation_more_count);
        teamUnreadBadge = v.findViewById(R.id.tv_relation_unread_count);
        yourTeamSpace = v.findViewById(R.id.space_your_team);
        yourTeamText = v.findViewById(R.id.tv_your_team);
        projectsRecycler = v.findViewById(R.id.recyclerView_projects);
        projectsRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        projectsRecycler.setAdapter(projectsAdapter);

        projectMoreLayout = v.findViewById(R.id.layout_project_more);
        projectMoreLayout.setOnClickListener(this);
        projectMoreCountText = v.findViewById(R.id.tv_project_more_count);
        projectUnreadBadge = v.findViewById(R.id.tv_project_unread_count);
        yourProjectsLayout = v.findViewById(R.id.layout_your_projects);
        yourProjectText = v.findViewById(R.id.tv_your_project);
        projectArrowIcon = v.findViewById(R.id.iv_project_array);
        projectChatIcon = v.findViewById(R.id.iv_project_chat);

        upcomingMeetLayout = v.findViewById(R.id.layout_upcoming_meet);
        emptyMeetView = v.findViewById(R.id.empty_view_for_meets);
        meetsRecycler = v.findViewById(R.id.recyclerView_meets);
        // Horizontal list; the empty view is shown by EmptyRecyclerView when the adapter has no
        // meets.
        meetsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        meetsRecycler.setAdapter(meetsAdapter);
        meetsRecycler.setEmptyView(emptyMeetView);
        upcomingMeetText = v.findViewById(R.id.tv_upcoming_meet);
        callIcon = v.findViewById(R.id.iv_call);
        callBackground = v.findViewById(R.id.iv_call_bg);
        v.findViewById(R.id.iv_meet_dismiss).setOnClickListener(this);

        clientResourcesCard = v.findViewById(R.id.layout_client_resources);
        clientResourcesCard.setOnClickListener(this::onClientResourcesClick);
        clientResourcesSubtitle = v.findViewById(R.id.tv_client_resources_subtitle);

        actionItemsLayout = v.findViewById(R.id.layout_action_items);
        actionItemsLayout.setOnClickListener(this);

        actionItemsText = v.findViewById(R.id.tv_action_items);

        flowGroupLayout = v.findViewById(R.id.cl_your_flow_group);
        startFlowButton = v.findViewById(R.id.btn_start_flow);
        // Hidden here when client flows are disabled; onItemsPage sets it again on each page.
        if (!MepCoreManager.getInstance().getUserManager().getGroup().isClientFlowEnabled()) {
            startFlowButton.setVisibility(View.GONE);
        }
        startFlowButton.setOnClickListener(this::onStartFlowClick);

        flowRecycler = v.findViewById(R.id.rv_your_flow_list);
        flowRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        flowRecycler.setAdapter(flowAdapter);

        flowFirstPositionLayout = v.findViewById(R.id.mcv_your_flow_fist_position);
        flowFirstPositionLayout.setOnClickListener(this::onFlowFirstPositionClick);

        flowHeaderText = v.findViewById(R.id.tv_your_flow_header);
        flowMoreLayout = v.findViewById(R.id.mcv_your_flow_more);
        flowMoreLayout.setOnClickListener(this::onFlowMoreClick);

        flowUnreadBadge = v.findViewById(R.id.tv_your_flow_more_unread_badge);
        // These sections start hidden; onItemsPage and onMeetingsPaged reveal them when there is
        // data.
        flowGroupLayout.setVisibility(View.GONE);
        yourProjectsLayout.setVisibility(View.GONE);
        projectMoreLayout.setVisibility(View.GONE);

        poweredByIcon = v.findViewById(R.id.powered_by_belrazo);
        // On API level 35 and above, the logo gets a 60 dp bottom margin converted to pixels. The
        // cast requires the logo's parent to be a LinearLayout.
        if (Build.VERSION.SDK_INT >= 35) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)poweredByIcon.getLayoutParams();
            layoutParams.bottomMargin = UIDeviceHelper.dpToPx(requireContext(), 60.0f);
            poweredByIcon.setLayoutParams(layoutParams);
        }
        LoginLauncher.loadPoweredByLogo(poweredByIcon, requireContext());
        poweredByIcon.setOnClickListener(this);
        // The logo is hidden when the chat settings mark it hidden.
        poweredByIcon.setVisibility(ChatSettingsStore.getInstance().isPoweredByHidden() ? View.GONE : View.VISIBLE);

        quickLinkLayout = v.findViewById(R.id.item_quick_link);
        quickLinkLayout.setOnActionClickListener(this);
        yourFeedLayout = v.findViewById(R.id.item_your_feed);
        yourFeedLayout.setListener(this);

        guideline = v.findViewById(R.id.guideline1);
        qrCodeImage = v.findViewById(R.id.iv_qr_code);
        qrCodeLayout = v.findViewById(R.id.layout_qr_code);

        // Same view id as actionItemLayout, so both fields refer to the card that
        // actionItemsObserver shows and hides.
        actionItemsCard = v.findViewById(R.id.ex_action_item_layout);
        totalCountText = v.findViewById(R.id.tv_total_count);
        updatesBadge = v.findViewById(R.id.bv_updates);
        updatesText = v.findViewById(R.id.tv_updates);

        // A missing board manager counts as meets available. The upcoming meet section is shown
        // only if meets are available and scheduling is enabled.
        boolean isInitialized = MepCoreManager.getInstance().getBoardManager() == null ? true : MepCoreManager.getInstance().getBoardManager().isMeetAvailable();
        boolean bSchedule = MepCoreManager.getInstance().getUserManager().getGroup().isMeetScheduleEnabled();
        if (upcomingMeetLayout != null) {
            upcomingMeetLayout.setVisibility((!isInitialized || !bSchedule) ? View.GONE : View.VISIBLE);
        }

        if (presenter != null) {
            // Attached after every view is bound, because presenter callbacks write to these
            // views.
            presenter.attachView(this);
        }

        MEPClientInternal.getAnotherFlag().addOnPropertyChangedCallback(observableListener);
        MEPClientInternal.getOfficeHourFlag().addOnPropertyChangedCallback(observableListener);

        // Bound to the view lifecycle, so updates stop once the view is destroyed.
        actionItemViewModel.getVisibleItems().observe(getViewLifecycleOwner(), actionItemsObserver);

        resourceViewModel.getCountLiveData().observe(getViewLifecycleOwner(), resourceCountObserver);

        // Removed in onDestroy rather than onDestroyView, so the listener follows the fragment
        // instance.
        MepCoreManager.getInstance().getUserManager().getGroup().addGroupListener(this);
    }

    private void onClientResourcesClick(View view) {
        Bundle args = new Bundle();
        // The flag tells the content library list to show client resources.
        args.putBoolean("arg_is_client_resource", true);
        UIDeviceHelper.startStackActivityWithTag(requireContext(),
                                                 MXStackActivity.class,
                                                 ContentLibraryListFragment.class.getName(),
                                                 args, ContentLibraryListFragment.class.getSimpleName());
    }

    private void onStartFlowClick(View view) {
        // The start button and the first-position card both open the same workspace creation
        // screen.
        startActivity(CreateClientFlowWorkspaceActivity.newIntent(requireActivity()));
    }

    private void onFlowFirstPositionClick(View view) {
        startActivity(CreateClientFlowWorkspaceActivity.newIntent(requireActivity()));
    }

    private void onFlowMoreClick(View view) {
        // Opens the full flow list in a stack activity.
        UIDeviceHelper.startStackActivityWithTag(getHostActivity(),
                                                 Navigator.getActivityClass(8),
                                                 YourFlowsFragment.class.getName(),
                                                 null,
                                                 YourFlowsFragment.TAG);
    }

    @Override
    public void onDestroyView() {
        // Mirrors the registrations in onViewCreated. Removing the layout listener is harmless
        // when useHeaderImage was false and it was never added.
        MEPClientInternal.getAnotherFlag().removeOnPropertyChangedCallback(observableListener);
        MEPClientInternal.getOfficeHourFlag().removeOnPropertyChangedCallback(observableListener);

        actionItemViewModel.getVisibleItems().removeObserver(actionItemsObserver);
        resourceViewModel.getCountLiveData().removeObserver(resourceCountObserver);
        headerLayout2.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDestroyView();
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
    }

    @Override
    public Context getContext() {
        // Returns the inflated view's context, which in embeddable mode is the themed wrapper.
        // Dialogs and inflaters that use getContext therefore get the branding theme; before
        // inflation, the default context is used.
        if (rootView != null) {
            return rootView.getContext();
        }
        return super.getContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addGroupListener call in onViewCreated.
        MepCoreManager.getInstance().getUserManager().getGroup().removeGroupListener(this);
    }

    @Override
    public void setUserAvatar(final Bitmap bitmap, boolean hasQRCode) {
        // The QR code layout shows only when the presenter reports a QR code and supplies a
        // bitmap; otherwise it is hidden.
        if (hasQRCode && bitmap != null) {
            qrCodeImage.setImageBitmap(bitmap);
            qrCodeLayout.setVisibility(View.VISIBLE);
        } else {
            qrCodeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showError(int errorCode) {
        // Network state is ignored while the client is not linked.
        if (!MEPClient.isLinked()) {
            return;
        }

        // Code 1 hides the banner, 2 shows it without a spinner, 3 shows it with a spinner; any
        // other code changes nothing.
        switch (errorCode) {
            case 1:
                hideNetworkError();
                break;
            case 2:
                showNetworkError(false);
                break;
            case 3:
                showNetworkError(true);
                break;

            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        if (presenter != null) {
            // Stops connection updates and the timer while the screen is not in front; onResume
            // starts them again.
            presenter.unregisterConnectionStatus();
            presenter.stopTimer();
        }
    }

    @Override
    public void refreshInbox() {
        if (presenter != null) {
            presenter.loadUserBinders();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // Welcome text is reread on every resume, so changes made elsewhere appear on return.
        welcomeText.setText(AppInfo.getWelcomeText());
        if (presenter != null) {
            presenter.registerConnectionStatus();
            presenter.startTimer();
        }

        // Clears all pending notifications each time the dashboard comes to the front.
        NotificationHelper.getInstance().cancelAllNotifications();
        if (ongoingMeets != null && !ongoingMeets.isEmpty()) {
            // Posting to the main looper runs the refresh after onResume returns, and it only
            // happens when meets are already known.
            new Handler(Looper.getMainLooper()).post(() -> refreshOngoingMeets());
        }
        // Triggers a fresh client resource count, which arrives through resourceCountObserver.
        resourceViewModel.getCRCountForRoot();
    }

    private void refreshOngoingMeets() {
        // force refresh views for all ongoing meets
        setOngoingMeetData(ongoingMeets);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the intro card dismissal.
        outState.putBoolean("intro_card_got_it", introCardGotIt);
    }

    private void onOngoingMeetClick() {
        if (ongoingMeets != null && !ongoingMeets.isEmpty()) {
            // With one meet, the banner joins it directly, either through the host's join listener
            // or through CallStarter; with more than one, the picker opens.
            if (ongoingMeets.size() == 1) {
                UserBinder meet = ongoingMeets.get(0);
                EventCallback<CallHost> meetListener = ((MEPClientDelegate)MEPClient.getClientDelegate()).getJoinMeetListener();
                if (meetListener != null) {
                    Log.i(TAG, "Click join button: notify callback");
                    meetListener.onEvent(null, new MeetInfo(meet));
                } else {
                    joinMeeting(meet);
                }
            } else {
                showMeetPicker();
            }
        } else {
            Log.w(TAG, "Ongoing meet is empty");
        }
    }

    @Override
    public void setLoading(boolean isLoading) {
        if (srLayout != null) {
            // The service request section is visible only while loading and only when service
            // requests are enabled for the group.
            srLayout.setVisibility(MepCoreManager.getInstance().getUserManager().getGroup().isServiceRequestEnabled() && isLoading ? View.VISIBLE : View.GONE);
        }
    }

    private void showMeetPicker() {
        if (ongoingMeets != null && !ongoingMeets.isEmpty()) {
            // Rows are the meets' display names in list order, so a row index is also an index
            // into ongoingMeets.
            String[] items = new String[ongoingMeets.size()];
            for (int i = 0; i < ongoingMeets.size(); i++) {
                items[i] = ongoingMeets.get(i).getDisplayName();
            }
            selectedMeetIndex = 0;
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
            builder.setTitle(getString(R.string.Select_Meeting));
            builder.setSingleChoiceItems(items, 0, (di, which) -> onMeetSelected(di, which));
            builder.setPositiveButton(getString(R.string.Join), (di, which) -> onJoinSelected(di, which));
            builder.setNegativeButton(getString(R.string.Cancel), (di, which) -> onMeetSelectCancelled(di, which));
            // Closes any open picker before replacing the field, so only one picker is tracked and
            // shown at a time.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = builder.create();
            dialog.show();
        }
    }

    private View findVisibleChild() {
        // Returns the first visible child in layout order, or null if all are hidden; the title
        // and spacing updates use it as the top section.
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            if (itemsLayout.getChildAt(i).getVisibility() == View.VISIBLE) {
                return itemsLayout.getChildAt(i);
            }
        }
        return null;
    }

    private View findSnackbarHolder() {
        // Takes the parent from AndroidUtils.findSuitableParent; a ScrollView is swapped for the
        // activity's content view, as the log explains.
        View view = AndroidUtils.findSuitableParent(rootView);
        if (view instanceof ScrollView) {
            Log.i(TAG, "getSnackbarHolder: <ScrollView> can host only one direct child, will use #android.R.id.content");
            view = requireActivity().findViewById(android.R.id.content);
        }
        return view;
    }

    private void showNetworkError(boolean showProgress) {
        // Built once and reused. Child 0 of the snackbar layout is its default content view, which
        // is hidden along with the background and padding. The custom layout is then inserted at
        // index 0, so only the custom banner is visible.
        if (networkSnackbar == null) {
            View holder = findSnackbarHolder();
            Log.d(TAG, "showNetworkError: snackbar holder -> {}", holder);
            networkSnackbar = Snackbar.make(holder, "", Snackbar.LENGTH_INDEFINITE);
            // reset background of the custom layout
            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout)networkSnackbar.getView();

            View textView = snackbarLayout.getChildAt(0);
            textView.setVisibility(View.GONE);
            snackbarLayout.setBackground(null);

            View customView = LayoutInflater.from(getHostActivity()).inflate(R.layout.item_dashboard_network_error, null);
            networkProgress = customView.findViewById(R.id.progressBar);
            // inflate our custom layout
            snackbarLayout.setPadding(0, 0, 0, 0);
            snackbarLayout.addView(customView, 0);
        }
        // Repeated calls only show the existing snackbar if it is hidden and update the spinner.
        if (!networkSnackbar.isShown()) {
            networkSnackbar.show();
        }
        if (networkProgress != null) {
            networkProgress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        }
    }

    private void showTransactionProgress() {
        // Same construction as the network snackbar, but with the transaction layout and its
        // progress, error and retry views.
        if (transactionSnackbar == null) {
            View holder = findSnackbarHolder();
            Log.d(TAG, "showTransactionProcess: snackbar holder -> {}", holder);
            transactionSnackbar = Snackbar.make(holder, "", Snackbar.LENGTH_INDEFINITE);
            // reset background of the custom layout
            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout)transactionSnackbar.getView();

            View textView = snackbarLayout.getChildAt(0);
            textView.setVisibility(View.GONE);
            snackbarLayout.setBackground(null);

            View customView = LayoutInflater.from(requireContext()).inflate(R.layout.item_dashboard_transaction_process, null);
            // inflate our custom layout
            snackbarLayout.setPadding(0, 0, 0, 0);
            snackbarLayout.addView(customView, 0);

            // These views stay with the snackbar for its whole life, so onCountsChanged can update
            // them after later calls.
            errorIcon = customView.findViewById(R.id.iv_error);
            tryAgainText = customView.findViewById(R.id.tv_try_again);
            tryAgainText.setOnClickListener(this);
            processInfoText = customView.findViewById(R.id.tv_process_info);
            progressLine = customView.findViewById(R.id.progressLineView);
        }
        // Calling show again while the snackbar is already on screen is avoided; the views above
        // are updated in place instead.
        if (!transactionSnackbar.isShown()) {
            transactionSnackbar.show();
        }
    }

    private void hideNetworkError() {
        // Nothing happens if the snackbar has never been built.
        if (networkSnackbar != null) {
            networkSnackbar.dismiss();
        }
    }

    private void hideTransactionProgress() {
        if (transactionSnackbar != null) {
            transactionSnackbar.dismiss();
        }
    }

    @Override
    public void showProgress() {
        // Shows a progress HUD with the "Starting" string over the host activity.
        ProgressHudManager.showMessage(getHostActivity(), ApplicationDelegate.getString(R.string.Starting));
    }

    @Override
    public void showTransactions(ActionItemBuckets buckets) {
        // With no buckets or no to-do list, the section keeps its previous state.
        if (buckets == null || buckets.todoItems == null) {
            return;
        }

        // An empty to-do list hides both the label and the list.
        if (buckets.todoItems.isEmpty()) {
            actionItemsText.setVisibility(View.GONE);
            actionItemsLayout.setVisibility(View.GONE);
        } else {
            actionItemsText.setVisibility(View.VISIBLE);
            actionItemsLayout.setVisibility(View.VISIBLE);

            // The row is inflated again on each call and replaces the previous one, so the section
            // always holds exactly one row.
            View item = LayoutInflater.from(requireContext()).inflate(
                    R.layout.layout_dashboard_action_item_transaction, null);
            actionItemsLayout.removeAllViews();
            actionItemsLayout.addView(item);
            TextView countView1 = item.findViewById(R.id.tv_count_1);
            TextView countView2 = item.findViewById(R.id.tv_count_2);
            TextView itemView1 = item.findViewById(R.id.tv_item_1);
            TextView itemView2 = item.findViewById(R.id.tv_item_2);

            ExUnreadBadgeTextView unreadCount1 = item.findViewById(R.id.tv_unread_count_1);
            ExUnreadBadgeTextView unreadCount2 = item.findViewById(R.id.tv_unread_count_2);
            TextView newCount1 = item.findViewById(R.id.tv_new_1);
            TextView newCount2 = item.findViewById(R.id.tv_new_2);

            // INVISIBLE instead of GONE keeps the badge's space, so the row does not shift when a
            // count reaches 0.
            if (buckets.transactionCount > 0) {
                newCount1.setText(getString(R.string.New, buckets.transactionCount));
                newCount1.setVisibility(View.VISIBLE);
            } else {
                newCount1.setVisibility(View.INVISIBLE);
            }

            if (buckets.otherCount > 0) {
                newCount2.setText(getString(R.string.New, buckets.otherCount));
                newCount2.setVisibility(View.VISIBLE);
            } else {
                newCount2.setVisibility(View.INVISIBLE);
            }

            unreadCount1.setUnreadCount(buckets.todoCount);
            unreadCount2.setUnreadCount(buckets.signCount);

            countView1.setText(String.valueOf(buckets.signItems.size()));
            countView2.setText(String.valueOf(buckets.transactionItems.size()));
            // Singular only for exactly one item; for example, 1 gives "Transaction" and 0 or 2
            // give "Transactions".
            itemView1.setText(getString(buckets.signItems.size() == 1 ? R.string.Transaction : R.string.Transactions));
            itemView2.setText(getString(buckets.transactionItems.size() == 1 ? R.string.Transaction : R.string.Transactions));
        }
    }

    @Override
    public void hideProgress() {
        // Refreshes the display name and the action items once loading ends.
        userNameText.setText(UserNames.getUserDisplayName(MyProfileInteractorImpl.getInstance().getPermissions()));
        actionItemViewModel.refresh();
    }

    @Override
    public void onUserFeedsFetched(List<ActionItem> actions) {
        if (yourFeedLayout != null) {
            // New feeds are appended to the feed section, and stale ones below are removed from
            // it.
            yourFeedLayout.appendFeeds(actions);
        }
    }

    @Override
    public void onUserFeedsStale(List<ActionItem> actions) {
        if (yourFeedLayout != null) {
            yourFeedLayout.removeFeeds(actions);
        }
    }

    @Override
    public void onFeedClick(ActionItem item) {
        // The "more" item is matched by reference and opens the subscription list; any other item
        // opens its detail screen.
        if (item == FeedAdapter.moreItem) {
            startActivity(SubscriptionsActivity.createIntent(getContext()));
        } else {
            startActivity(GeneralFeedDetailActivity.createIntent(getContext(), item));
        }
    }

    private void startAudioCall2(UserBinder binder, UserRelation relation) {
        Log.d(TAG, "startAudioCall()");
        // Calls the presenter directly without a null check; the peer result comes back through
        // onStatusLoaded.
        presenter.startAudioCall(binder, relation);
    }

    @Override
    public void onMeetingsAppended(List<UserBinder> meets) {
        // The meet callbacks below each forward their list to one adapter or section method; the
        // names say which list change applies.
        meetsAdapter.addNewMeetings(meets);
    }

    @Override
    public void onMeetingsFiltered(List<UserBinder> meets) {
        meetsAdapter.addMeetings(meets);
    }

    @Override
    public void onMeetingsPaged(List<UserBinder> result, int totalMeetNum, int unreadMeetNum) {
        // Example: a non-empty page with totalMeetNum 0 and no active meet session hides "View
        // More" and shows the arrow instead of the chat icon and badge. With totalMeetNum 4 and 1
        // unread, "View More", the badge showing 1 and the chat icon appear.
        if (result != null && !result.isEmpty()) {
            yourProjectsLayout.setVisibility(View.VISIBLE);
            projectsAdapter.replaceBinders(result);
            projectMoreLayout.setVisibility((!MEPClientInternal.isMeetSessionActive() && totalMeetNum <= 0) ? View.GONE : View.VISIBLE);
            projectMoreCountText.setText(ApplicationDelegate.getString(R.string.View_More));
            if (totalMeetNum > 0) {
                projectUnreadBadge.setVisibility(View.VISIBLE);
                projectUnreadBadge.setUnreadCount(unreadMeetNum);
                projectChatIcon.setVisibility(View.VISIBLE);
                projectArrowIcon.setVisibility(View.GONE);
            } else {
                projectUnreadBadge.setVisibility(View.GONE);
                projectChatIcon.setVisibility(View.GONE);
                projectArrowIcon.setVisibility(View.VISIBLE);
            }
        } else {
            // A null or empty page hides the whole projects section.
            yourProjectsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadFinished() {}

    @Override
    public void onItemStatusChanged(UserBinder groupObject, BoardUserGroup itemDataObject) {
        Log.d(TAG, "navigateToCallNow: ");
        Bundle b = new Bundle();
        // The invitee list holds either zero or one member, wrapped for the bundle with the
        // Parceler library.
        ArrayList<BinderMemberVO> invitees = new ArrayList<>();
        if (itemDataObject != null) {
            BinderMemberVO binderMemberVO = new BinderMemberVO();
            binderMemberVO.copyFrom(itemDataObject);
            invitees.add(binderMemberVO);
        }
        b.putParcelable("invitees", org.parceler.Parcels.wrap(invitees));
        if (groupObject != null) {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(groupObject);
            b.putParcelable("UserBinderVO", org.parceler.Parcels.wrap(userBinderVO));
        }
        // Opens the meet edit screen with the invitee and the binder, when present.
        Navigator.navigateToMeetEditFragment(getContext(), b);
    }

    @Override
    public void showFeedGroups(final List<MenuItemData> groups) {
        // Runs 100 ms later on the items layout's message queue, so the rebuild happens after the
        // current layout pass.
        itemsLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (groups != null) {
                    // All configurable sections are removed first. Sections missing from the list
                    // stay removed, and yourFeedLayout is placed separately by reorderSections.
                    itemsLayout.removeView(teamLayout);
                    itemsLayout.removeView(introCard);
                    itemsLayout.removeView(flowGroupLayout);
                    itemsLayout.removeView(quickLinkLayout);
                    itemsLayout.removeView(acdLayout);
                    itemsLayout.removeView(srLayout);
                    itemsLayout.removeView(yourProjectsLayout);
                    itemsLayout.removeView(upcomingMeetLayout);
                    itemsLayout.removeView(clientResourcesCard);
                    itemsLayout.removeView(inboxLayout);
                    // Each section is inserted at index 0, so the last group in the list ends up
                    // on top. Example: groups ["team", "meeting"] put the upcoming meet section
                    // above the team section. For team, the intro card is added first, so it sits
                    // just below the team section.
                    for (int i = 0; i < groups.size(); ++i) {
                        MenuItemData group = groups.get(i);
                        if (group != null) {
                            String id = group.id;
                            TextView title = null;
                            switch (id) {
                                case "team":
                                    itemsLayout.addView(introCard, 0);
                                    itemsLayout.addView(teamLayout, 0);
                                    title = yourTeamText;
                                    // A customized team group always uses "View More" and sets
                                    // viewMoreShown so updateTeamCount keeps that text; otherwise
                                    // the label follows the team display mode.
                                    if (group.isCustomized) {
                                        teamMoreCountText.setText(getString(R.string.View_More));
                                        viewMoreShown = true;
                                    } else {
                                        updateYourTeamLabel();
                                    }
                                    yourTeamSpace.setVisibility(View.VISIBLE);
                                    break;
                                case "flow":
                                    itemsLayout.addView(flowGroupLayout, 0);
                                    // The first-position flow card is hidden here;
                                    // updateSectionTitles may show it again if the flow section
                                    // ends up on top.
                                    flowFirstPositionLayout.setVisibility(View.GONE);
                                    title = flowHeaderText;
                                    break;
                                case "group":
                                    itemsLayout.addView(yourProjectsLayout, 0);
                                    title = yourProjectText;
                                    break;
                                case "livechat":
                                    itemsLayout.addView(acdLayout, 0);
                                    title = acdLayout.getTitleView();
                                    break;
                                case "sr":
                                    itemsLayout.addView(srLayout, 0);
                                    srLayout.setSpaceVisible(true);
                                    break;
                                case "meeting":
                                    // When no separate client resources group exists, the card is
                                    // placed directly below the upcoming meet section.
                                    if (!hasClientResourcesSection(groups)) {
                                        itemsLayout.addView(clientResourcesCard, 0);
                                    }
                                    itemsLayout.addView(upcomingMeetLayout, 0);
                                    title = upcomingMeetText;
                                    break;
                                case "quicklink":
                                    itemsLayout.addView(quickLinkLayout, 0);
                                    title = quickLinkLayout.getTitleView();
                                    quickLinkLayout.setSpaceVisible(true);
                                    break;
                                case "clientresources":
                                    itemsLayout.addView(clientResourcesCard, 0);
                                    break;
                                case "inbox":
                                    itemsLayout.addView(inboxLayout, 0);
                                    title = inboxLayout.getTitleView();
                                    break;
                                default:
                                    break;
                            }
                            if (title != null) {
                                // A customized group replaces the title text with its own label,
                                // and any section with a title has that title shown.
                                if (group.isCustomized) {
                                    title.setText(group.label);
                                }
                                title.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                // This runs after the sections are in their final order, because the title and
                // spacing updates look at the first visible child. It also runs when groups is
                // null, which leaves the sections where they were.
                reorderSections(groups);
                updateSectionTitles();
                updateSectionSpacing();
            }
        }, 100);
    }

    @Override
    public void showFeedItemsAll(List<ActionItem> event) {
        if (yourFeedLayout != null) {
            // A null or empty list hides the feed section.
            if (event != null && !event.isEmpty()) {
                yourFeedLayout.setVisibility(View.VISIBLE);
                yourFeedLayout.setGeneralFeedsData(event);
            } else {
                yourFeedLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showFeedEntriesAll(List<Feed2> feeds) {
        if (yourFeedLayout != null) {
            // Updates feed entries that are already listed, unlike setGeneralFeedsData, which
            // replaces the data.
            yourFeedLayout.updateFeeds(feeds);
        }
    }

    @Override
    public void onMeetingsCleared(Collection<UserBinder> meets) {
        if (quickLinkLayout != null) {
            quickLinkLayout.updateBinders(meets);
        }
    }

    @Override
    public void onMeetingsRemovedAll(Collection<UserBinder> meets) {
        if (srLayout != null) {
            srLayout.removeBinders(meets);
        }
    }

    @Override
    public void onMeetingsAddedAll(Collection<UserBinder> meets) {
        if (yourFeedLayout != null) {
            yourFeedLayout.removeMeetings(meets);
        }
    }

    @Override
    public void setOngoingMeetData(List<UserBinder> meets) {
        // A detached fragment has no usable context for the resource lookups and animations below.
        if (super.isDetached()) {
            Log.w(TAG, "setOngoingMeetData: fragment detached, context may be null!");
            return;
        }
        // Read before the visibility changes, so the code knows whether the banner was already on
        // screen and needs an enter or exit animation.
        boolean isShown = meetLayout.isShown();
        this.ongoingMeets = meets;
        int miniMeets = meets.size();
        if (miniMeets > 0) {
            String label;
            // One meet shows its name and a join or rejoin hint, depending on whether it is the
            // current live meet. Several meets show the Meeting_Started plural, for example with
            // quantity 3, and a "tap to view" hint.
            if (miniMeets == 1) {
                label = meets.get(0).getDisplayName();
            } else {
                label = getResources().getQuantityString(R.plurals.Meeting_Started, miniMeets, miniMeets);
            }
            meetCountText.setText(label);
            String info;
            if (miniMeets == 1) {
                info = LiveMeetManager.isCurrentMeet(
                        meets.get(0).getMeetSessionKey()) ? getString(R.string.Tap_To_Rejoin) : getString(R.string.Tap_To_Join);
            } else {
                info = getString(R.string.Tap_To_View);
            }
            meetInfoText.setText(info);
            // Lets a DashboardActivity host react to an ongoing meet being shown.
            if (getHostActivity() instanceof DashboardActivity) {
                ((DashboardActivity)getHostActivity()).onOngoingMeetStarted();
            }
            meetLayout.setVisibility(View.VISIBLE);
            if (!isShown) {
                // Enter animation: width scales 0 to 1.05 to 1 while the height goes 0 to 105% to
                // 100% of 88 dp. Example: at density 2, 88 dp is 176 px and the height steps are
                // 0, 184 (176 x 1.05 = 184.8, truncated) and 176.
                ObjectAnimator animX = ObjectAnimator.ofFloat(meetLayout, "scaleX", 0.0f, 1.05f, 1.0f);
                float meetHeight = UIDeviceHelper.dpToPx(requireContext(), 88.0f);
                ValueAnimator heightAnim =
                        ValueAnimator.ofInt(0, (int)(meetHeight * 1.05), (int)meetHeight);
                heightAnim.setDuration(500);
                heightAnim.addUpdateListener(updateListener);
                AnimatorSet meetAvatarAnimator = new AnimatorSet();
                meetAvatarAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Re-laying out the banner and call views after the height animation
                        // finishes lets them settle at their final size before the pulse begins.
                        meetLayout.requestLayout();
                        callBackground.requestLayout();
                        callIcon.requestLayout();
                        // start the pulse animation
                        startPulseAnimation();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
                meetAvatarAnimator.play(animX).with(heightAnim);
                // AnimatorSet.setDuration applies to every child animation, so the 550 ms
                // overrides the 500 ms set on the height animator.
                meetAvatarAnimator.setDuration(550);
                meetAvatarAnimator.start();
            } else {
                // If the banner is already visible, only the pulse restarts; no enter animation
                // runs.
                startPulseAnimation();
            }
        } else {
            // The pulse is stopped before the exit so it cannot keep restarting on a hidden view.
            cancelPulseAnimation();
            if (isShown) {
                ObjectAnimator animX = ObjectAnimator.ofFloat(meetLayout, "scaleX", 1.0f, 0.0f);
                ObjectAnimator animY = ObjectAnimator.ofFloat(meetLayout, "scaleY", 1.0f, 0.0f);
                AnimatorSet meetAvatarAnimator = new AnimatorSet();
                meetAvatarAnimator.play(animX).with(animY);
                meetAvatarAnimator.setDuration(550);
                meetAvatarAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Scale is reset after hiding so that the next enter animation starts from
                        // normal scale values.
                        meetLayout.setVisibility(View.GONE);
                        meetLayout.setScaleX(1.0f);
                        meetLayout.setScaleY(1.0f);
                    }
                });
                meetAvatarAnimator.start();
            } else {
                meetLayout.setVisibility(View.GONE);
            }
        }

        // An open picker is rebuilt from the new list, or closed when the list is empty, so
        // selectedMeetIndex cannot point past its end.
        if (dialog != null && dialog.isShowing()) {
            if (meets.isEmpty()) {
                dialog.dismiss();
            } else {
                showMeetPicker();
            }
        }
    }

    /**
     * The animator is built once and reused. The listener restarts the pulse with a 250 ms gap
     * between 1.5 s cycles until it is cancelled. Each call replaces the listener, so every end
     * event triggers a single start.
     */
    private void startPulseAnimation() {
        if (null == pulseAnimator) {
            // Each cycle grows the call background to 1.55x while fading it from opaque to
            // transparent.
            ObjectAnimator animX = ObjectAnimator.ofFloat(callBackground, "scaleX", 1.0f, 1.55f);
            ObjectAnimator animY = ObjectAnimator.ofFloat(callBackground, "scaleY", 1.0f, 1.55f);
            ObjectAnimator animAlpha = ObjectAnimator.ofFloat(callBackground, "alpha", 1.0f, 0.0f);
            pulseAnimator = new AnimatorSet();
            pulseAnimator.play(animX).with(animY).with(animAlpha);
            pulseAnimator.setDuration(1500);
        }
        // Clears the previous cycle's listener before restarting, so end events do not stack up
        // across calls.
        pulseAnimator.removeAllListeners();
        pulseAnimator.start();
        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            // Set only on cancel, per listener instance, and the next startPulseAnimation call
            // replaces the listener with a fresh one, so a cancelled pulse can be started again.
            private boolean cancelled;

            @Override
            public void onAnimationEnd(Animator a) {
                super.onAnimationEnd(a);
                if (cancelled) {
                    return;
                }
                // The delay stays set on the animator, so after the first cycle each pulse,
                // including those from later startPulseAnimation calls, waits 250 ms. A full cycle
                // is therefore 1750 ms.
                pulseAnimator.setStartDelay(250);
                pulseAnimator.start();
            }

            @Override
            public void onAnimationStart(Animator a) {
                super.onAnimationStart(a);
            }

            @Override
            public void onAnimationCancel(Animator a) {
                super.onAnimationCancel(a);
                cancelled = true;
            }

            @Override
            public void onAnimationPause(Animator a) {
                super.onAnimationPause(a);
            }

            @Override
            public void onAnimationRepeat(Animator a) {
                super.onAnimationRepeat(a);
            }

            @Override
            public void onAnimationResume(Animator a) {
                super.onAnimationResume(a);
            }
        });
    }

    /**
     * Cancelling still fires onAnimationEnd, which the pulse listener then ignores instead of
     * calling start again.
     */
    private void cancelPulseAnimation() {
        if (pulseAnimator != null) {
            // A null animator means no pulse has ever started, so there is nothing to cancel.
            pulseAnimator.cancel();
        }
    }

    @Override
    public void onMeetingsUpdated(List<UserBinder> meets) {
        meetsAdapter.removeMeetings(meets);
    }

    @Override
    public void onMeetingsHidden(List<UserBinder> meets) {
        // The inbox section gets the list first, then user binders are reloaded through the
        // presenter without a null check.
        inboxLayout.setInboxBinders(meets);
        presenter.loadUserBinders();
    }

    @Override
    public void onMeetingsChanged(List<UserBinder> meets) {
        if (srLayout != null) {
            // Replaces the service request section's binders; skipped before the view is bound.
            srLayout.setSRBinders(meets);
        }
    }

    @Override
    public void onMeetingsShown(List<UserBinder> meets) {
        meetsAdapter.setMeetings(meets);
    }

    @Override
    public void onItemsPaged(List<BinderEntry> items, int count, int unreadNum) {
        boolean hasAnyUnread;
        // Without team flows (team hidden or account inactive), the team section is hidden and
        // unread state comes from unreadNum or the first item whose binder has a positive feed
        // unread count. Example: unreadNum 0 with one binder at 2 unread gives true.
        if (!isFlowVisible()) {
            teamLayout.setVisibility(View.GONE);

            hasAnyUnread = unreadNum > 0;
            if (!hasAnyUnread && items != null && !items.isEmpty()) {
                for (BinderEntry item : items) {
                    UserBinder binder = item.getBinder();
                    if (binder == null) {
                        continue;
                    }
                    hasAnyUnread = binder.getFeedUnreadCount() > 0;
                    if (hasAnyUnread) {
                        break;
                    }
                }
            }
        } else {
            // With flows visible but no members and no count, the section collapses and the
            // service request section shows its getting-started tips. The early return means no
            // unread event is posted.
            if (items.isEmpty() && count <= 0) {
                teamLayout.setVisibility(View.GONE);
                teamMoreLayout.setVisibility(View.GONE);
                teamMembersRecycler.setVisibility(View.GONE);
                guideline.setVisibility(View.VISIBLE);
                introCard.setVisibility(View.GONE);
                srLayout.setShowGetStartTips(true);
                return;
            }

            srLayout.setShowGetStartTips(false);

            teamLayout.setVisibility(View.VISIBLE);
            teamMembersRecycler.setVisibility(View.VISIBLE);
            guideline.setVisibility(View.VISIBLE);
            // The intro card reappears only if it is currently gone and still allowed by the
            // arguments and the dismissal flag.
            if (introCard.getVisibility() == View.GONE && shouldShowIntroCard()) {
                introCard.setVisibility(View.VISIBLE);
            }
            if (introCard.getVisibility() == View.VISIBLE) {
                updateMemberNotice(items);
            }

            teamMembersAdapter.setMembers(items);
            updateTeamCount(count, unreadNum);
            // With the team section visible, unread is always reported as false.
            hasAnyUnread = false;
        }

        // Posts the unread state on the default EventBus with the fixed value 254 for whichever
        // subscriber listens for it.
        org.greenrobot.eventbus.EventBus.getDefault().post(new Payload(hasAnyUnread, 254));
    }

    private void updateYourTeamLabel() {
        // The "your_rm" display mode switches the section label to the RM wording; any other mode
        // uses the team wording.
        if ("your_rm".equals(MepCoreManager.getInstance().getUserManager().getGroup().getTeamDisplayMode())) {
            yourTeamText.setText(R.string.Your_RM);
        } else {
            yourTeamText.setText(R.string.Your_Team);
        }
    }

    private void updateTeamCount(int totalTeamMemberNum, int unreadTeamMemberNum) {
        // Example: 3 members gives "View More" when viewMoreShown is set, x_more with 3 in
        // "your_rm" mode, and otherwise the x_Team_Members plural with quantity 3. With 0, the
        // whole "more" row is hidden.
        teamMoreLayout.setVisibility(totalTeamMemberNum > 0 ? View.VISIBLE : View.GONE);
        if (viewMoreShown) {
            teamMoreCountText.setText(getString(R.string.View_More));
        } else if ("your_rm".equals(MepCoreManager.getInstance().getUserManager().getGroup().getTeamDisplayMode())) {
            teamMoreCountText.setText(getString(R.string.x_more, totalTeamMemberNum));
        } else {
            teamMoreCountText.setText(getResources().getQuantityString(R.plurals.x_Team_Members, totalTeamMemberNum, totalTeamMemberNum));
        }
        teamUnreadBadge.setUnreadCount(unreadTeamMemberNum);
    }

    private void updateMemberNotice(List<BinderEntry> binderEntries) {
        // Only a visible card gets a new message; an empty member list hides the card.
        if (introCard.getVisibility() != View.VISIBLE) {
            return;
        }

        if (binderEntries.isEmpty()) {
            introCard.setVisibility(View.GONE);
            return;
        }

        String message;
        int size = binderEntries.size();
        // The first entry's user name comes from UserNames.getFallbackUserName.
        String displayName1 = UserNames.getFallbackUserName(binderEntries.get(0).getUser());
        if (size == 1) {
            // 1. Display Name 1 has been added to your team.
            message = getResources().getString(R.string.x_has_been_added_to_your_team, displayName1);
        } else if (size == 2) {
            // 2. Display Name 1, Display Name 2 have been added to your team.
            String displayName2 = UserNames.getFallbackUserName(binderEntries.get(1).getUser());
            message = getResources().getString(R.string.x_and_x_have_been_added_to_your_team, displayName1, displayName2);
        } else {
            // 3. Display Name 1 and # others have been added to your team.
            int allAddedSize = MepCoreManager.getInstance().getChatManager().getAllItems().size();
            message = getResources().getString(R.string.x_and_n_others_have_been_added_to_your_team, displayName1, allAddedSize - 1);
        }
        introCardSubtitle.setText((CharSequence)message);
    }

    @Override
    public void onLoadStarted() {
        // Shows a "Connecting" progress HUD over the host activity.
        ProgressHudManager.showMessage(getHostActivity(), ApplicationDelegate.getString(R.string.Connecting));
    }

    @Override
    public void onRefreshDone() {
        // Redraws team rows after a refresh so presence and status changes appear.
        teamMembersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStatusLoaded(BoardUserGroup binderMember) {
        // A null member means no audio call screen is opened; only a warning is logged.
        if (binderMember == null) {
            Log.w(TAG, "navigateToAudioCall: no peer info!");
        } else {
            Bundle b = new Bundle();
            b.putParcelable("call_peer_user", new ParcelableUser(binderMember));
            Navigator.navigateToAudioCall(getContext(), null, b);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Writes the theme's primary color, with 0 as fallback, into static defaults. These
        // statics are shared by every user of those classes in the process, not just this screen.
        int primaryColor = com.google.android.material.color.MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0);
        NumberBadgeView.accentColor = primaryColor;
        ImageElement.defaultColor = primaryColor;
        SignatureFieldElement.defaultColor = primaryColor;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the calendar request code 133 with RESULT_OK is handled; the code reads extras from
        // data without a null check.
        if (requestCode == 133 && resultCode == Activity.RESULT_OK) {
            Bundle extra = data.getExtras();
            boolean joinNow = data.getBooleanExtra("join_meer_flag", false);
            // While another meet is running, a dialog is shown instead of starting a second one.
            if (LiveMeetManager.isMeetInProgress()) {
                // If there is a meet in progress, alert user
                MeetUtil.showUnableToMeetDialog(joinNow);
            } else {
                // Create or join the meet picked from the calendar
                handleCalendarMeet(extra, joinNow);
            }
        }
    }

    private void handleCalendarMeet(Bundle extra, boolean joinNow) {
        if (presenter != null) {
            // The picked meet arrives wrapped by Parceler under "arg_meet_from_calendar". joinNow
            // starts or joins the call at once; otherwise the presenter starts it as a scheduled
            // meet.
            UserBinderVO userBinderVO = (UserBinderVO) org.parceler.Parcels.unwrap(extra.getParcelable("arg_meet_from_calendar"));
            if (userBinderVO != null) {
                final UserBinder binder = userBinderVO.toUserBinder();
                if (joinNow) {
                    new CallStarter(requireContext(), binder).startOrJoinCall();
                } else {
                    presenter.startScheduledMeet(binder);
                }
            }
        }
    }

    private void reorderSections(List<MenuItemData> groups) {
        // The feed section goes right after the first visible main section, or at index 0 if there
        // is none. Example: children [intro card (gone), team (visible), ...] give yourFeedPos 2.
        itemsLayout.removeView(yourFeedLayout);
        int yourFeedPos = 0;
        for (int i = 0; i < itemsLayout.getChildCount(); ++i) {
            View v = itemsLayout.getChildAt(i);
            if (v.getVisibility() == View.VISIBLE && (v == teamLayout || v == flowGroupLayout ||
                                                      v == yourProjectsLayout || v == acdLayout || v == srLayout ||
                                                      v == upcomingMeetLayout || v == quickLinkLayout)) {
                yourFeedPos = i + 1;
                break;
            }
        }
        itemsLayout.addView(yourFeedLayout, yourFeedPos);
        // An inbox that is not listed as its own group is inserted at the same index, which pushes
        // the feed down one, so the inbox sits directly above the feed.
        if (!hasInboxSection(groups)) {
            itemsLayout.removeView(inboxLayout);
            itemsLayout.addView(inboxLayout, yourFeedPos);
        }
        yourFeedLayout.setSpaceVisible(true);
    }

    private boolean hasClientResourcesSection(List<MenuItemData> groups) {
        // A null list counts as having no client resources section.
        if (groups == null) {
            return false;
        }
        for (MenuItemData group : groups) {
            if (group.id.equals("clientresources")) {
                return true;
            }
        }
        return false;
    }

    private boolean hasInboxSection(List<MenuItemData> groups) {
        // A null list counts as having no inbox section, so reorderSections then places the inbox
        // above the feed.
        if (groups == null) {
            return false;
        }
        for (MenuItemData group : groups) {
            if (group.id.equals("inbox")) {
                return true;
            }
        }
        return false;
    }

    private boolean isFlowVisible() {
        // Team flows are visible only when the group does not hide the team and the account is
        // active.
        return !MepCoreManager.getInstance().getUserManager().getGroup().isTeamHidden() && MEPClientInternal.isAccountActive();
    }

    private void updateSectionSpacing() {
        // The top visible section gets its top space only when no welcome header is shown;
        // otherwise the header supplies the gap.
        View view = findVisibleChild();
        boolean hasIntro = !shouldShowWelcome();
        if (view == teamLayout) {
            yourTeamSpace.setVisibility(hasIntro ? View.VISIBLE : View.GONE);
        } else if (view == srLayout) {
            if (srLayout != null) {
                srLayout.setSpaceVisible(hasIntro);
            }
        } else if (view == quickLinkLayout && quickLinkLayout != null) {
            quickLinkLayout.setSpaceVisible(hasIntro);
        } else if (view == yourFeedLayout && yourFeedLayout != null) {
            yourFeedLayout.setSpaceVisible(hasIntro);
        }
    }

    private void updateSectionTitles() {
        // The top section's title shows only without the welcome header. Quick link and inbox
        // titles are always hidden on top, and the first-position flow card shows only with the
        // welcome header and client flows enabled.
        View view = findVisibleChild();
        boolean hasIntro = !shouldShowWelcome();
        TextView title = null;
        if (view == teamLayout) {
            title = yourTeamText;
        } else if (view == flowGroupLayout) {
            title = flowHeaderText;
            flowFirstPositionLayout.setVisibility(!hasIntro && MepCoreManager.getInstance().getUserManager().getGroup().isClientFlowEnabled() ? View.VISIBLE : View.GONE);
        } else if (view == yourProjectsLayout) {
            title = yourProjectText;
        } else if (view == acdLayout) {
            if (acdLayout != null) {
                title = acdLayout.getTitleView();
            }
        } else if (view == upcomingMeetLayout) {
            title = upcomingMeetText;
        } else if (view == quickLinkLayout) {
            if (quickLinkLayout != null) {
                quickLinkLayout.setShowTitle(false);
            }
        } else if (view == inboxLayout) {
            if (inboxLayout != null) {
                inboxLayout.setTitleVisible(false);
            }
        } else if (view == yourFeedLayout && yourFeedLayout != null) {
            title = yourFeedLayout.getTitleView();
        }
        if (title != null) {
            title.setVisibility(hasIntro ? View.VISIBLE : View.GONE);
        }
    }

    private void setupIntroCard(View v) {
        introCard = v.findViewById(R.id.dashboard_intro_card);
        introCardSubtitle = v.findViewById(R.id.dashboard_intro_card_subtitle);
        // The dismiss button is wired only when the card starts visible; onIntroCardGotIt hides it
        // and records the dismissal.
        if (shouldShowIntroCard()) {
            introCard.setVisibility(View.VISIBLE);
            v.findViewById(R.id.dashboard_intro_card_got).setOnClickListener(this::onIntroCardGotIt);
        } else {
            introCard.setVisibility(View.GONE);
        }
    }

    private void onIntroCardGotIt(View view) {
        introCard.setVisibility(View.GONE);
        introCardGotIt = true;
    }

    private boolean shouldShowWelcome() {
        Bundle bundle = getArguments();
        // Missing arguments or a missing key both count as false.
        return bundle != null && bundle.getBoolean("show_welcome_msg", false);
    }

    private boolean shouldShowIntroCard() {
        Bundle bundle = getArguments();
        // Also false after the user has dismissed the card, even if the argument requests it.
        return bundle != null && bundle.getBoolean("show_intro_card", false) && !introCardGotIt;
    }

    private boolean isEmbeddable() {
        // Missing arguments mean the fragment is not embeddable and uses the host's inflater as
        // given.
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("embeddable_fragment", false);
    }

    @Override
    public void onItemsPage(List<UserBinder> items, final boolean hasAnyUnread, final int unreadMentionTeamMemberNum) {
        // The start button follows the client-flow setting on every page.
        if (!MepCoreManager.getInstance().getUserManager().getGroup().isClientFlowEnabled()) {
            startFlowButton.setVisibility(View.GONE);
        } else {
            startFlowButton.setVisibility(View.VISIBLE);
        }
        // The flow section hides only when there are no flows and client flows are off. With flows
        // enabled but none listed, a UserBinder built from "mock" is added to the caller's list so
        // the adapter receives one entry.
        if (items.isEmpty() && !MepCoreManager.getInstance().getUserManager().getGroup().isClientFlowEnabled()) {
            flowGroupLayout.setVisibility(View.GONE);
        } else {
            flowGroupLayout.setVisibility(View.VISIBLE);
            if (items.isEmpty()) {
                items.add(new UserBinder("mock", "mock"));
            }
            flowAdapter.setFlows(items);
            // The "more" row and its unread badge appear only when the presenter reports unread
            // flows.
            if (hasAnyUnread) {
                flowMoreLayout.setVisibility(View.VISIBLE);
                flowUnreadBadge.setUnreadCount(unreadMentionTeamMemberNum);
            } else {
                flowMoreLayout.setVisibility(View.GONE);
            }
        }
    }
}
