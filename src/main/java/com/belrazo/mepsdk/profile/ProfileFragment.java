/*
 * Drives the signed-in user's profile screen: a header with avatar, name and presence, settings
 * rows, a collapsible quick-link strip, a collapsible personal QR code, help and policy links,
 * version text and a logout action. Data arrives through the BinderView callbacks of a
 * MyProfilePresenter attached in onViewCreated, and through GroupObject updates from the current
 * group; each callback toggles row visibility. The event bus registration and the presenter last
 * from onCreate to onDestroy, while view references, the group listener and attachView are set up
 * in onViewCreated. preloadData runs on the first visible hint and again on each later view
 * creation. The quick-link divider is shared with the QR section, so hasQuickLinks and
 * hasAvatarBitmap together decide whether it shows.
 */
package com.belrazo.mepsdk.profile;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.actionitem.AppEntry;
import app.binder.PresenceInteractor;
import app.cyneza.BinderPresenter;
import app.cyneza.BinderView;
import app.collab.MepCoreManager;
import app.common.AppInfo;
import app.common.LoginLauncher;
import app.common.MeetUiUtil;
import app.core2.ApplicationDelegate;
import app.events2.EventBus;
import app.events2.Payload;
import app.events3.EventCallback;
import app.image.SharedPrefsUtil;
import app.image.SnackbarUtils;
import app.image.UserNames;
import app.livechat.MEPClientDelegate;
import app.meet.client.FeatureConfig;
import app.meet.client.MEPClient;
import app.meet.client.MEPClientInternal;
import app.mvp.BaseFragment;
import app.model.Feed2;
import app.model.GroupObject;
import app.model.User;
import app.model.UserBinder;
import app.model.UserEntity;
import app.config.ChatSettingsStore;
import app.task.DeviceHelper;
import notifications.NotificationsListFragment;

import org.greenrobot.eventbus.Subscribe;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.widget.HorizontalPagingIndicator;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.contact.ContactsActivity;
import com.belrazo.mepsdk.dashboard.QuickLinkAdapter;
import com.belrazo.mepsdk.dashboard.QuickLinkListFragment;
import com.belrazo.mepsdk.profile.notification.NotificationSettingsActivity;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepsdk.widget.CoverLoader;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceDotTextView;
import com.belrazo.mepsdk.widget.MXProfileItemView3;
import com.belrazo.util.Log;

import invite.pending.PendingInvitesFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProfileFragment extends BaseFragment implements BinderView, QuickLinkAdapter.OnQuickLinkClickListener, GroupObject.GroupListener {
   /**
    * Log tag used by the Log calls below.
    */
   private static final String TAG = "e";
   private MXCoverView avatarView;
   private MXProfileItemView3 notificationSettingsItem;
   private View firstGroup;
   private View quickLinkDivider;
   private View abstractGroup;
   private TextView nameText;
   private TextView titleText;
   private TextView brandNameText;
   private MXPresenceDotTextView presenceDot;
   private MXProfileItemView3 contactsItem;
   private MXProfileItemView3 updatesItem;
   private MXProfileItemView3 pendingInvitesItem;
   private RecyclerView quickLinksList;
   private View quickLinkSpacer;
   private MXProfileItemView3 quickLinksItem;
   private HorizontalPagingIndicator pagingIndicator;
   private QuickLinkAdapter quickLinksAdapter;
   private View personalQrCodeGroup;
   private View personalQrCodeLayout;
   private MXProfileItemView3 personalQrCodeItem;
   private ImageView qrCodeImage;
   private View helpCard;
   private View helpSupportItem;
   private View helpCenterItem;
   private View contactSupportItem;
   private View policiesItem;
   private View policiesSingleItem;
   private View policiesDivider;
   private View logoutButton;
   private ImageView poweredByImage;

   private BinderPresenter presenter;
   /**
    * Set by setUserVisibleHint on the first visible hint. Once it is true, onViewCreated reloads
    * data each time a new view is built, so a recreated view gets fresh presenter data without
    * waiting for another hint.
    */
   private boolean hasPreloaded = false;

   /**
    * True while the quick-link adapter is known to hold items. It is read together with
    * hasAvatarBitmap so the shared quickLinkDivider hides only when neither the quick links nor
    * the QR code section has content.
    */
   boolean hasQuickLinks = false;
   /**
    * True after showAvatar has received a cached, non-null bitmap, which means the personal QR
    * code section is showing.
    */
   boolean hasAvatarBitmap = false;

   /**
    * Shows the contacts row by default when no board manager is available. Only a non-null manager
    * that reports contacts as disabled hides it.
    */
   private void updateContactsVisibility() {
      boolean hasContactEnabled = true;
      if (MepCoreManager.getInstance().getBoardManager() != null) {
         hasContactEnabled = MepCoreManager.getInstance().getBoardManager().isContactEnabled();
      }
      this.contactsItem.setVisibility(hasContactEnabled ? View.VISIBLE : View.GONE);
   }


   /**
    * Recomputes the three dynamic rows first, so the check below reads fresh states. The enclosing
    * first group is then shown when at least one of its four rows is visible, and it collapses
    * when all four are gone.
    */
   private void refreshGroupVisibility(){
      updateUpdatesVisibility();
      updatePendingInvitesVisibility();
      updateContactsVisibility();
      this.firstGroup.setVisibility(this.notificationSettingsItem.getVisibility() == View.VISIBLE ||
              this.contactsItem.getVisibility() == View.VISIBLE
              || this.updatesItem.getVisibility() == View.VISIBLE
              || this.pendingInvitesItem.getVisibility() == View.VISIBLE
              ? View.VISIBLE : View.GONE);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Registered here and unregistered in onDestroy, so Payload events reach onSubscribeEvent
      // for the whole fragment lifetime, even across view recreation.
      EventBus.register(this);
      // The adapter is created before any view exists. Callbacks that arrive early still have a
      // target, and onViewCreated attaches this same adapter to the list.
      quickLinksAdapter = new QuickLinkAdapter(getHostActivity(), 1, this);
      presenter = new MyProfilePresenter();
      presenter.setData(null);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // rootView is kept because onSubscribeEvent uses it as the snackbar anchor.
      rootView = inflater.inflate(R.layout.mep_fragment_profile, container, false);
      return rootView;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Pairs with attachView in onViewCreated. It runs here, after onDestroyView has already
      // called presenter.destroy().
      presenter.detachView();
      EventBus.unregister(this);
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Removes the listener added at the end of onViewCreated, so group updates stop reaching
      // views that are being torn down.
      MepCoreManager.getInstance().getUserManager().getCurrentGroup().removeListener(this);
      presenter.destroy();
   }

   @Override
   public void onError(int errorCode, String errorMessage) {
      Log.e(TAG, "errorCode={}, message={}", errorCode, errorMessage);
   }

   @Override
   public void showPresence(PresenceInteractor.PresenceData presenceData, UserEntity user) {

   }

   @Override
   public void showProgress() {
      // Writes false under the "tag_sso_login" shared-preferences key and changes nothing on
      // screen.
      SharedPrefsUtil.put(getContext(), "tag_sso_login", false);
   }

   @Override
   public void showContacts(List<AppEntry> clients) {
      if (clients == null || clients.isEmpty()) {
         hasQuickLinks = false;
         if (!hasAvatarBitmap)
            quickLinkDivider.setVisibility(View.GONE);
         quickLinksItem.setVisibility(View.GONE);
         if (quickLinksAdapter != null) {
            if(clients == null) {
               clients = new ArrayList<>();
            }
            quickLinksAdapter.setItems(clients);
            quickLinksAdapter.notifyDataSetChanged();
         }
      } else {
         hasQuickLinks = true;
         quickLinkDivider.setVisibility(View.VISIBLE);
         quickLinksItem.setVisibility(View.VISIBLE);
         if (quickLinksAdapter != null) {
            quickLinksAdapter.setItems(clients);
            quickLinksAdapter.notifyDataSetChanged();
         }
      }
      // The indicator is recalculated only while the list is expanded; onQuickLinksToggle
      // recalculates it when the user opens the list.
      if (quickLinksList.getVisibility() == View.VISIBLE) {
         checkPagingIndicatorVisibility();
      }
   }

   @Subscribe
   public void onSubscribeEvent(Payload payload) {
      // Only payloads of type 275 show the "Saved" snackbar, with -1 passed as the duration
      // argument. All other payload types are ignored.
      if (payload.getType() == 275) {
         SnackbarUtils.showText(rootView, getString(R.string.Saved), -1);
      }
   }

   @Override
   public void showErrorResId(int errorResId) {
      // Writes the integer as decimal text into the updates row's info slot, for example 3 shows
      // "3". The write is skipped while the row is not yet bound.
      Log.d(TAG, "showUpdatesCount: count={}", errorResId);
      if (updatesItem != null) {
         updatesItem.setInfoText(String.valueOf(errorResId));
      }
   }

   @Override
   public void onGroupUpdated() {
      updatePresenceAndTitle();
      boolean showHelpSupport = MepCoreManager.getInstance().getUserManager().getCurrentGroup().isHelpSupportShown();
      boolean showTerms = MepCoreManager.getInstance().getUserManager().getCurrentGroup().isTermsPolicyHidden();
      if (helpSupportItem != null) {
         helpSupportItem.setVisibility(showHelpSupport ? View.VISIBLE : View.GONE);
      }
      if (helpCard != null) {
         helpCard.setVisibility(showHelpSupport ? View.VISIBLE : View.GONE);
      }
      if (policiesItem != null) {
         policiesItem.setVisibility(showTerms ? View.GONE : View.VISIBLE);
      }
      if (policiesSingleItem != null) {
         policiesSingleItem.setVisibility(!showHelpSupport && !showTerms ? View.VISIBLE : View.GONE);
      }
      if (policiesDivider != null) {
         policiesDivider.setVisibility(!showHelpSupport && !showTerms ? View.VISIBLE : View.GONE);
      }
      refreshGroupVisibility();
   }

   @Override
   public void showMessageResId(int messageResId) {
      // Same pattern as showErrorResId, but it writes the number into the pending-invites row.
      Log.d(TAG, "showPendingInvitesCount: count={}", messageResId);
      if (pendingInvitesItem != null) {
         pendingInvitesItem.setInfoText(String.valueOf(messageResId));
      }
   }

   @Override
   public void showClients(List<AppEntry> clients) {
      // Appends to the existing quick links rather than replacing them. An empty list changes
      // nothing, not even the flags. Unlike showContacts, the indicator is recalculated whether or
      // not the list is expanded.
      if (!clients.isEmpty()) {
         hasQuickLinks = true;
         if (quickLinkDivider != null && quickLinkDivider.getVisibility() == View.GONE) {
            quickLinkDivider.setVisibility(View.VISIBLE);
         }
         if (quickLinksItem != null && quickLinksItem.getVisibility() == View.GONE) {
            quickLinksItem.setVisibility(View.VISIBLE);
         }
         if (quickLinksAdapter != null) {
            quickLinksAdapter.addItems(clients);
            quickLinksAdapter.notifyDataSetChanged();
         }
         checkPagingIndicatorVisibility();
      }
   }

   @Override
   public void showBinder(UserEntity binder) {
      // Fills the header: avatar through CoverLoader, fallback user name, and display id as the
      // title.
      CoverLoader.showUserAvatarFor(avatarView, binder, false);
      nameText.setText(UserNames.getFallbackUserName(binder));
      titleText.setText(MeetUiUtil.getDisplayId(binder));
   }

   @Override
   public void onSubscribed() {
   }

   @Override
   public void onQuickLinkClick(AppEntry value) {
      // Compares by identity against the adapter's shared moreItem entry. "More" opens the full
      // QuickLinkListFragment in the stack activity. Any other entry is passed alone to the
      // registered quick-link handler; with no handler, the click does nothing.
      if (value == QuickLinkAdapter.moreItem) {
         Log.d(TAG, "onItemClick: click more");
         UIDeviceHelper.startStackActivityWithTag(getContext(), Navigator.getActivityClass(8), QuickLinkListFragment.class.getName(), null, "QuickLinkListFragment");
      } else {
         MEPClientInternal.QuickLinkHandler handle = MEPClientInternal.getQuickLinkHandler();
         if (handle != null) {
            handle.onQuickLink(null, null, value, null);
         }
      }
   }

   @Override
   public void showMembers(Collection<UserBinder> binders) {
      // Removes the entries tied to each given UserBinder. A null collection skips the removal but
      // still runs the empty check and the indicator recount. When the adapter ends up empty,
      // hasQuickLinks is cleared, the row hides, and the divider hides unless the QR section is
      // showing.
      if (binders != null) {
         for (UserBinder entity : binders) {
            quickLinksAdapter.removeItemsOf(entity);
         }
         quickLinksAdapter.notifyDataSetChanged();
      }
      if (quickLinksAdapter != null) {
         if (quickLinksAdapter.getItemCount() == 0) {
            hasQuickLinks = false;
            if (quickLinkDivider != null && !hasAvatarBitmap) {
               quickLinkDivider.setVisibility(View.GONE);
            }
            if (quickLinksItem != null) {
               quickLinksItem.setVisibility(View.GONE);
            }
         }
      }
      checkPagingIndicatorVisibility();
   }

   @Override
   public void showTeams(List<Feed2> teams) {
      // Same emptiness handling as showMembers, after removing the given feed entries.
      quickLinksAdapter.removeItems(teams);
      if (quickLinksAdapter != null) {
         if (quickLinksAdapter.getItemCount() == 0) {
            hasQuickLinks = false;
            if (quickLinkDivider != null && !hasAvatarBitmap) {
               quickLinkDivider.setVisibility(View.GONE);
            }
            if (quickLinksItem != null) {
               quickLinksItem.setVisibility(View.GONE);
            }
         }
      }
      checkPagingIndicatorVisibility();
   }

   @Override
   public void showContacts2(List<AppEntry> contacts) {
      // Updates entries in place. It leaves hasQuickLinks and the row and divider visibility
      // untouched and only recounts the indicator.
      quickLinksAdapter.updateItems(contacts);
      checkPagingIndicatorVisibility();
   }

   @Override
   public void showAvatar(Bitmap avatarBitmap, boolean isFromCache) {
      // The QR section appears only for a non-null bitmap loaded from cache; that bitmap becomes
      // the QR image. Any other call hides the section and clears hasAvatarBitmap, and the divider
      // then stays visible only if hasQuickLinks is true.
      if (isFromCache && avatarBitmap != null) {
         qrCodeImage.setImageBitmap(avatarBitmap);
         personalQrCodeGroup.setVisibility(View.VISIBLE);
         hasAvatarBitmap = true;
         quickLinkDivider.setVisibility(View.VISIBLE);
      } else {
         hasAvatarBitmap = false;
         if (!hasQuickLinks)
            quickLinkDivider.setVisibility(View.GONE);
         personalQrCodeGroup.setVisibility(View.GONE);
      }
   }

   private void preloadData() {
      Log.d(TAG, "preloadData: ");

      if (presenter != null) {
         // Asks the presenter to reload. Presence and title are then recomputed from whatever
         // binder the presenter currently holds.
         presenter.onRefresh();
         updatePresenceAndTitle();
      } else {
         Log.d(TAG, "preloadData: presenter object is null!!");
      }
   }

   private void updatePresenceAndTitle() {
      // The presence dot and the title are mutually exclusive. The dot shows only when presence is
      // enabled, the binder is non-null and isUnknownType() is true; otherwise the title shows.
      // Null checks allow preloadData to call this before the views are bound.
      User binder = presenter.getBinder();
      boolean isShowPresence = (FeatureConfig.isUserPresenceEnabled())
              && binder != null
              && binder.isUnknownType();
      if (presenceDot != null) {
         presenceDot.setVisibility(isShowPresence ? View.VISIBLE : View.GONE);
      }
      if (titleText != null) {
         titleText.setVisibility(isShowPresence ? View.GONE : View.VISIBLE);
      }
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      TextView tvVersion = view.findViewById(R.id.tv_version);
      String versionName = AndroidUtils.getVersionName(requireContext(), "6.1.0");
      long versionCode = AndroidUtils.getVersionCode(requireContext());
      // Formats the text as "name (code)", for example name "2.0" with code 57 gives "2.0 (57)".
      tvVersion.setText(String.format("%s (%s)", versionName, versionCode));
      tvVersion.setVisibility(View.VISIBLE);
      brandNameText = view.findViewById(R.id.tv_brand_name);
      // The brand name, taken from the current group's display name, appears only when
      // multi-account is supported.
      if (DeviceHelper.supportsMultiAccount(getHostActivity())) {
         brandNameText.setText(MepCoreManager.getInstance().getUserManager().getCurrentGroup().getDisplayName());
         brandNameText.setVisibility(View.VISIBLE);
      } else {
         brandNameText.setVisibility(View.GONE);
      }
      avatarView = view.findViewById(R.id.profile_avatar);

      nameText = view.findViewById(R.id.profile_name);
      titleText = view.findViewById(R.id.profile_title);
      presenceDot = view.findViewById(R.id.dot_presence);

      notificationSettingsItem = view.findViewById(R.id.profile_notification_settings);
      notificationSettingsItem.setOnClickListener(this::onNotificationSettingsClick);

      contactsItem = view.findViewById(R.id.profile_contacts_group);
      contactsItem.setOnClickListener(this::onContactsClick);

      updatesItem =  view.findViewById(R.id.profile_updates_group);
      updatesItem.setOnClickListener(this::onUpdatesClick);

      pendingInvitesItem =  view.findViewById(R.id.profile_pending_invites_group);
      pendingInvitesItem.setOnClickListener(this::onPendingInvitesClick);

      firstGroup = view.findViewById(R.id.first_group);
      // Runs only after the four rows and firstGroup are bound, because refreshGroupVisibility
      // reads all five views.
      refreshGroupVisibility();

      abstractGroup = view.findViewById(R.id.profile_abstract_group);
      abstractGroup.setOnClickListener(this::onAbstractClick);

      // If the presenter has no binder yet, this hides the presence dot and shows the title.
      updatePresenceAndTitle();

      quickLinkDivider = view.findViewById(R.id.quick_link_divider);
      quickLinksItem = view.findViewById(R.id.item_quick_links);
      quickLinksItem.setInfoTextDrawable(R.drawable.ic_arrow_down2);

      quickLinkSpacer = view.findViewById(R.id.quick_link_spacer);
      // The quick-link section starts fully hidden. showContacts or showClients reveal the row
      // once data exists, and onQuickLinksToggle expands the list.
      quickLinkSpacer.setVisibility(View.GONE);

      pagingIndicator = view.findViewById(R.id.paging_indicator);
      pagingIndicator.setVisibility(View.GONE);

      quickLinksList = view.findViewById(R.id.rv_quick_links);
      quickLinksList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
      quickLinksList.setAdapter(quickLinksAdapter);
      quickLinksList.setVisibility(View.GONE);

      quickLinksItem.setVisibility(View.GONE);
      quickLinkDivider.setVisibility(View.GONE);
      quickLinksItem.setOnClickListener(this::onQuickLinksToggle);

      // Binds the indicator to the list; its dot count is set later by
      // checkPagingIndicatorVisibility.
      pagingIndicator.attachToRecyclerView(quickLinksList);

      personalQrCodeGroup = view.findViewById(R.id.profile_personal_qrcode_group);
      // The QR group stays hidden until showAvatar gets a cached bitmap, and its inner layout
      // stays collapsed until it is toggled.
      personalQrCodeGroup.setVisibility(View.GONE);
      personalQrCodeLayout = view.findViewById(R.id.layout_personal_qr_code);
      personalQrCodeLayout.setVisibility(View.GONE);
      personalQrCodeItem = view.findViewById(R.id.item_personal_qrcode);
      personalQrCodeItem.setInfoTextDrawable(R.drawable.ic_arrow_down2);
      personalQrCodeItem.setOnClickListener(this::onPersonalQrToggle);
      qrCodeImage = view.findViewById(R.id.iv_qr_code);

      // Paints the bottom area with the Material SURFACE_1 tonal colour resolved for this context.
      view.findViewById(R.id.layout_bottom).setBackgroundColor(com.google.android.material.elevation.SurfaceColors.SURFACE_1.getColor(requireContext()));

      GroupObject groupObject = MepCoreManager.getInstance().getUserManager().getCurrentGroup();
      // Help support defaults to hidden when there is no current group.
      boolean showHelpSupport = false;
      if (groupObject != null) {
         showHelpSupport = groupObject.isHelpSupportShown();
      }
      helpCard = view.findViewById(R.id.card_view_help);
      helpSupportItem = view.findViewById(R.id.item_help_support);
      helpSupportItem.setVisibility(showHelpSupport ? View.VISIBLE : View.GONE);
      helpCard.setVisibility(showHelpSupport ? View.VISIBLE : View.GONE);
      helpCenterItem = view.findViewById(R.id.profile_help_center);
      helpCenterItem.setOnClickListener(this::onHelpCenterClick);
      contactSupportItem = view.findViewById(R.id.profile_contact_support);
      contactSupportItem.setOnClickListener(this::onContactSupportClick);
      // true means the terms flag is hidden, which removes the policies row. The single policies
      // row and its divider appear only when both help support and terms are off. Both policy rows
      // share one click listener.
      boolean showTerms = MepCoreManager.getInstance().getUserManager().getCurrentGroup().isTermsPolicyHidden();
      View.OnClickListener onClickListener = this::onPoliciesClick;
      policiesItem = view.findViewById(R.id.profile_policies);
      policiesItem.setVisibility(showTerms ? View.GONE : View.VISIBLE);
      policiesItem.setOnClickListener(onClickListener);
      policiesSingleItem = view.findViewById(R.id.profile_policies_single);
      policiesSingleItem.setOnClickListener(onClickListener);
      policiesSingleItem.setVisibility(!showHelpSupport && !showTerms ? View.VISIBLE : View.GONE);
      policiesDivider = view.findViewById(R.id.divider_policies_single);
      policiesDivider.setVisibility(!showHelpSupport && !showTerms ? View.VISIBLE : View.GONE);

      logoutButton = view.findViewById(R.id.profile_logout);
      logoutButton.setVisibility(View.VISIBLE);
      logoutButton.setOnClickListener(this::onLogoutClick);

      poweredByImage = view.findViewById(R.id.powered_by_belrazo);
      LoginLauncher.loadPoweredByLogo(poweredByImage, ApplicationDelegate.getContext());
      poweredByImage.setOnClickListener(this::onPoweredByClick);
      // The powered-by logo is hidden when chat settings say so; tapping it launches LoginLauncher
      // with true.
      poweredByImage.setVisibility(ChatSettingsStore.getInstance().isPoweredByHidden() ? View.GONE : View.VISIBLE);

      // The group listener and presenter attachment come last, after every view field is bound, so
      // callbacks land on fully set-up views. A page that was already shown once reloads here.
      MepCoreManager.getInstance().getUserManager().getCurrentGroup().addListener(this);
      presenter.attachView(this);
      if (hasPreloaded) {
         preloadData();
      }
   }

   @Override
   public void hideProgress() {
      // Opens the main window using the application context rather than the fragment's.
      MEPClientInternal.openMainWindow(ApplicationDelegate.getContext());
   }

   private void checkPagingIndicatorVisibility() {
      // Tablets hide the indicator. Otherwise the dot count comes from the adapter's total: more
      // than 4 items is capped at 3, 3 or 4 items give total minus one (3 gives 2, 4 gives 3), and
      // 0 to 2 items hide it. A null adapter leaves the indicator untouched.
      if (AndroidUtils.isTablet(getContext())) {
         Log.d(TAG, "checkPagingIndicatorVisibility: always hidden on tablet");
         pagingIndicator.setVisibility(View.GONE);
      } else if (quickLinksAdapter != null) {
         int totalSize = quickLinksAdapter.getAllItemCount();
         Log.d(TAG, "checkPagingIndicatorVisibility: total={}", totalSize);
         if (totalSize > 4) {
            pagingIndicator.setItemCount(3, 0);
            pagingIndicator.setVisibility(View.VISIBLE);
         } else if (totalSize > 2) {
            pagingIndicator.setItemCount(totalSize - 1, 0);
            pagingIndicator.setVisibility(View.VISIBLE);
         } else {
            pagingIndicator.setVisibility(View.GONE);
         }
      }
   }


   private void onNotificationSettingsClick(View view) {
      Intent intent = NotificationSettingsActivity.createIntent(getContext());
      startActivity(intent);
   }


   private void onContactsClick(View view) {
      Intent intent = ContactsActivity.createIntent(getContext());
      startActivity(intent);
   }

   private void onLogoutClick(View view) {
      showLogoutDialog();
   }

   private void onPoweredByClick(View view) {
      LoginLauncher.launch(getHostActivity(), true);
   }

   private void updatePendingInvitesVisibility() {
      GroupObject groupObject = MepCoreManager.getInstance().getUserManager().getCurrentGroup();
      // Shown only when direct invitation is disabled and no meet session is active.
      this.pendingInvitesItem.setVisibility(!groupObject.isDirectInvitationEnabled() && !MEPClientInternal.isMeetSessionActive() ? View.VISIBLE : View.GONE);
   }

   private void updateUpdatesVisibility() {
      // Reads the current group on every call, so a changed group flag takes effect on the next
      // refreshGroupVisibility.
      GroupObject groupObject = MepCoreManager.getInstance().getUserManager().getCurrentGroup();
      // Updates are shown only when direct invitation is disabled and the org's subscription is live.
      this.updatesItem.setVisibility(!groupObject.isDirectInvitationEnabled() && MEPClientInternal.hasLiveSession() ? View.VISIBLE : View.GONE);
   }

   private void onUpdatesClick(View v) {
      // Opens NotificationsListFragment by class name in the activity class Navigator returns for
      // 8, tagged with the fragment's simple name.
      UIDeviceHelper.startStackActivityWithTag(getContext(), Navigator.getActivityClass(8), NotificationsListFragment.class.getName(), null, NotificationsListFragment.class.getSimpleName());
   }

   private void onPendingInvitesClick(View v) {
      // Same navigation pattern as onUpdatesClick, for PendingInvitesFragment.
      UIDeviceHelper.startStackActivityWithTag(getContext(), Navigator.getActivityClass(8), PendingInvitesFragment.class.getName(), null, PendingInvitesFragment.class.getSimpleName());
   }

   private void onAbstractClick(View v) {
      // Opens profile details for the presenter's current binder, passing false as the flag.
      Intent intent = ProfileDetailsActivity.newIntent(getHostActivity(), presenter.getBinder(), false);
      startActivity(intent);
   }

   private void onQuickLinksToggle(View v) {
      // Expanding shows the list and spacer and recomputes the indicator. Collapsing hides all
      // three. The arrow drawable flips to match.
      if (quickLinksList.getVisibility() == View.GONE) {
         quickLinksList.setVisibility(View.VISIBLE);
         quickLinkSpacer.setVisibility(View.VISIBLE);
         checkPagingIndicatorVisibility();
         quickLinksItem.setInfoTextDrawable(R.drawable.ic_arrow_up2);
      } else {
         quickLinksList.setVisibility(View.GONE);
         quickLinkSpacer.setVisibility(View.GONE);
         pagingIndicator.setVisibility(View.GONE);
         quickLinksItem.setInfoTextDrawable(R.drawable.ic_arrow_down2);
      }
   }

   private void onPersonalQrToggle(View v) {
      // Toggles only the inner QR layout; the outer group's visibility stays under showAvatar's
      // control.
      if (personalQrCodeLayout.getVisibility() == View.GONE) {
         personalQrCodeLayout.setVisibility(View.VISIBLE);
         personalQrCodeItem.setInfoTextDrawable(R.drawable.ic_arrow_up2);
      } else {
         personalQrCodeLayout.setVisibility(View.GONE);
         personalQrCodeItem.setInfoTextDrawable(R.drawable.ic_arrow_down2);
      }
   }

   private void onHelpCenterClick(View v) {
      AppInfo.openHelpCenter(getContext());
   }

   private void onContactSupportClick(View v) {
      SupportActivity.launch(getHostActivity(), false);
   }

   private void onPoliciesClick(View v) {
      AppInfo.openPolicies(getContext());
   }

   private void showLogoutDialog() {
      // Resolves the theme's colorError for the log-out label, falling back to 0 when the
      // attribute is missing.
      int color = com.google.android.material.color.MaterialColors.getColor(requireContext(), R.attr.colorError, 0);
      new MaterialAlertDialogBuilder(requireContext())
              .setMessage(R.string.Are_you_sure_you_want_to_log_out)
              .setPositiveButton(AndroidUtils.getColoredText(getString(R.string.Log_Out), color),
                      (dialog, which) -> onLogoutConfirmed(dialog, which))
              .setNegativeButton(R.string.Cancel, null)
              .show();
   }

   private void onLogoutConfirmed(DialogInterface dialog, int which) {
      // The cast requires the client delegate to be a MEPClientDelegate.
      MEPClientDelegate clientDelegate = (MEPClientDelegate) MEPClient.getClientDelegate();
      // A host-supplied logout listener takes over logout completely. When one is set,
      // presenter.onDismiss() (the logout) is not called.
      EventCallback<Void> logoutButtonListener = clientDelegate.getOnLogoutButtonListener();
      if (logoutButtonListener != null) {
         Log.i(TAG, "on logout button clicked: callback to 3rd party");
         // Passes the logout button as the action source and null as the payload.
         logoutButtonListener.onAction(logoutButton, null);
      } else {
         presenter.onDismiss();
      }
   }

   @Override
   public void onStart() {
      super.onStart();
      Log.d(TAG, "onStart()");
      // Recomputed on each start, so presence or binder changes made while the fragment was
      // stopped appear.
      updatePresenceAndTitle();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {

   }

   @Override
   public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);
      Log.d(TAG, "setUserVisibleHint(), isVisibleToUser={}", isVisibleToUser);
      // Preloads only on the first visible hint. The flag is set before preloadData, so later
      // hints do not reload, and onViewCreated reloads for views built afterwards.
      if (isVisibleToUser && !hasPreloaded) {
         hasPreloaded = true;
         preloadData();
      }
   }

   @Override
   public void onPresenceChanged(PresenceInteractor.PresenceData presenceData) {
      Log.d(TAG, "showPresenceInfo(), {}", presenceData.toString());
      // Forwards each presence change straight to the dot in the header.
      presenceDot.setStatus(presenceData);
   }
}
