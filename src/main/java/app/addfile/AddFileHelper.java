/*
 * Decides which entries of an add-file menu appear, builds them and remembers which ones the user
 * has switched off. Entries are identified by int ids. MenuIcons gives each id its icon and label,
 * and createEntry uses it to turn a SortKey into an AddFileEntry. Several independent filters each
 * answer yes or no for one id, and no filter consults another: TypeFilter works from the action
 * string, AclPolicy from board ACL and meet config, FeatureGate from user and client state,
 * FeatureToggle from resource flags, AddFileOptions from a group-tag bitmask and ChatEntryFilter
 * from the board kind. IdStore keeps per-id on/off flags in SharedPreferences and migrates its
 * legacy format the first time it loads.
 */
package app.addfile;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.binder.MyProfileInteractorImpl;
import app.core.KeyedCache;
import app.chat.ChatController;
import app.meet.client.MEPClient;
import app.collab.AclManager;
import app.collab.MepCoreManager;
import meet.config.MeetFeatureConfig;
import app.core2.ApplicationDelegate;
import extension.AddFileExtension;
import app.feed.model.SortKey;
import app.config.FeatureFlags;
import app.image.BinderUtil;
import app.model.Board;
import app.model.BoardUserGroup;
import app.model.GroupObject;
import app.model.UserBinder;
import app.chat.ChatFeed;

import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AddFileHelper {

	private static final String TAG_ADD_FILE = "AddFileManager";

	/**
	 * Returns false for ids 8, 180, 36 and 37 and for the five ids isSpecialType accepts, and true
	 * for every other id. For example, 40 gives true and 150 gives false.
	 */
	public static boolean isRestricted(int id) {
		if (id == 8
				|| id == 180
				|| id == 36
				|| id == 37) {
			return false;
		}
		if (!isSpecialType(id)) {
			return true;
		}
		return false;
	}

	/**
	 * Matches exactly five ids. FeatureToggle uses it to treat those ids as off unless an override
	 * says otherwise.
	 */
	public static boolean isSpecialType(int id) {
		if (id == 24
				|| id == 140
				|| id == 150
				|| id == 160
				|| id == 170)
			return true;
		return false;
	}

	/**
	 * Matches six exact action strings. TextUtils.equals accepts null, so a null action gives
	 * false.
	 */
	public static boolean isNewItemAction(String action) {
		return TextUtils.equals(action, "NEW_APPROVAL")
				|| TextUtils.equals(action, "NEW_ACKNOWLEDGEMENT")
				|| TextUtils.equals(action, "NEW_FILE_REQUEST")
				|| TextUtils.equals(action, "NEW_TODO")
				|| TextUtils.equals(action, "NEW_INTEGRATION")
				|| TextUtils.equals(action, "NEW_DECISION");
	}

	/**
	 * Only lists of one or two entries can hide the folder; a null list or a longer list gives
	 * false. Tracing the cases: [500] gives true; [500, 10] gives true only when the board manager
	 * cannot manage links; [10, 40] gives false. Because of short-circuiting, canManageLinks is
	 * called only when both flags are set.
	 */
	public static boolean shouldHideFolder(List<AddFileEntry> entries) {
		if (entries != null && entries.size() <= 2) {
			boolean hasMore = false;
			boolean hasFolder = false;
			for (final AddFileEntry entry : entries) {
				if (entry.getId() == 500) {
					hasMore = true;
					continue;
				}
				if (entry.getId() == 10) {
					hasFolder = true;
				}
			}
			Log.d(TAG_ADD_FILE, "shouldHideFolderEntry: hasMore={}, hasFolder={}", hasMore, hasFolder);
			// hide when "more" is the only entry, or when "more" and folder are shown without the binder permission
			return (entries.size() == 1 && hasMore)
					|| (hasMore && hasFolder && !MepCoreManager.getInstance().getBoardManager().canManageLinks());
		}
		return false;
	}

	/**
	 * Orders import entries by their range code, null entries first.
	 */
	public static final Comparator<SortKey> IMPORT_ORDER =
		( ei1, ei2 ) -> compareImports( ei1, ei2 );

	/**
	 * Sorts nulls first and treats two nulls as equal; other keys go in ascending order of range
	 * code. Integer.compare, rather than subtracting one code from the other, keeps extreme codes
	 * from overflowing.
	 */
	private static int compareImports( @Nullable final SortKey e1, @Nullable final SortKey e2 ) {
		final int rc = 0;

		if ( null == e1 && null == e2 ) return rc;
		if ( null == e1 ) return -1;
		if ( null == e2 ) return 1;
		return Integer.compare( e1.getRangeCode(), e2.getRangeCode() );
	}

	/**
	 * The range code also serves as the entry id. An id that MenuIcons does not list yields
	 * resource 0 for both the icon and the label.
	 */
	@NonNull
	public static AddFileEntry createEntry(@NonNull SortKey importEntry, View.OnClickListener listener) {
		Log.d(TAG_ADD_FILE, "toAddFileEntry: importEntry={}", importEntry);
		final int id = importEntry.getRangeCode();
		final int imageRes = MenuIcons.getIcon( id );
		final int labelRes = MenuIcons.getLabel( id );
		final String label = ApplicationDelegate.getString2(labelRes);
		return new AddFileEntry( id, label, imageRes, null, listener );
	}

	/**
	 * True only when the board exists, has a chat agent, and at least one agent member group is
	 * not locked. The loop returns at the first such group. ChatEntryFilter uses this to show
	 * entry 180.
	 */
	private static boolean hasUnfinishedTask(@Nullable Board board) {
		if ( board != null ) {
			if ( ! board.hasChatAgent()) {
				return false;
			}
			for (BoardUserGroup userGroup : board.getMembers()) {
				if(userGroup.isAgent()) {
					if (!userGroup.isLocked()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Icon and label resources of the entries, keyed by entry id. */
	public static final class MenuIcons {

		/**
		 * Each value is a two-element array of drawable and string resources: getIcon reads index
		 * 0 and getLabel reads index 1.
		 */
		private static final SparseArray<int[]> menuItems;

		static {
			menuItems = new SparseArray<int[]>(20);

			ApplicationDelegate.getInstance().getNullState();

			menuItems.put(10,  new int[]{R.drawable.menu_add_folder, R.string.Label_Folder});
			menuItems.put(70,  new int[]{R.drawable.menu_add_clip, R.string.Clip2});
			menuItems.put(20,  new int[]{R.drawable.menu_add_gallery, R.string.Gallery});
			menuItems.put(30,  new int[]{R.drawable.menu_add_photo, R.string.Camera});
			menuItems.put(11,  new int[]{R.drawable.menu_add_scan, R.string.Doc_scan});
			menuItems.put(8,   new int[]{R.drawable.menu_add_content_library, R.string.Library});
			menuItems.put(100, new int[]{R.drawable.menu_add_contact, R.string.Contacts});
			menuItems.put(40,  new int[]{R.drawable.menu_add_files, R.string.Files});
			menuItems.put(60,  new int[]{R.drawable.menu_add_newpage, R.string.Whiteboard});
			menuItems.put(50,  new int[]{R.drawable.menu_add_note, R.string.Note});
			menuItems.put(35,  new int[]{R.drawable.menu_add_todo, R.string.To_Do_});
			menuItems.put(110, new int[]{R.drawable.menu_add_location, R.string.Location});
			menuItems.put(80,  new int[]{R.drawable.menu_add_browser, R.string.web});
			menuItems.put(9,   new int[]{R.drawable.menu_add_binderpage, R.string.Binders});
			menuItems.put(170, new int[]{R.drawable.cloud_dropbox,R.string.Dropbox});
			menuItems.put(150, new int[]{R.drawable.cloud_onedrive,R.string.OneDrive});
			menuItems.put(31, new int[]{R.drawable.menu_add_approval, R.string.Approval});
			menuItems.put(32, new int[]{R.drawable.menu_add_acknowledgement, R.string.Acknowledgement});
			menuItems.put(33, new int[]{R.drawable.menu_add_file_request, R.string.File_Request});
			menuItems.put(34, new int[]{R.drawable.menu_add_meeting_request, R.string.Meeting_Request});
			menuItems.put(36, new int[]{R.drawable.menu_add_docusign, R.string.DocuSign});
			menuItems.put(37, new int[]{R.drawable.menu_add_jumio, R.string.jumio_app_name});
			menuItems.put(370, new int[]{R.drawable.menu_add_website, R.string.website});
			menuItems.put(500, new int[]{R.drawable.menu_add_more, R.string.More});
			menuItems.put(180, new int[]{R.drawable.ic_ask_ai, R.string.ask_ai});
		}

		static AddFileExtension getExtension() {
			return null;
		}

		/**
		 * indexOfKey does a binary search over the sorted keys. getIcon(10) returns
		 * menu_add_folder; getIcon(24) returns 0 because 24 has no row.
		 */
		public static int getIcon( final int id ) {
			final boolean isSpecialItem = isSpecialType(id);

			int index = menuItems.indexOfKey(id);
			if (index >= 0) {
				final int[] resources = (int[]) menuItems.valueAt(index);
				return resources[0];
			}

			return 0;
		}

		/**
		 * Uses the same lookup as getIcon but reads the label resource; an unknown id gives 0.
		 */
		public static int getLabel( final int id ) {
			final boolean isSpecialItem = isSpecialType(id);

			int index = menuItems.indexOfKey(id);
			if (index >= 0) {
				final int[] resources = (int[]) menuItems.valueAt(index);
				return resources[1];
			}

			return 0;
		}
	}

	/**
	 * Stores user on/off flags per entry id under stored codes, never raw ids. The legacy key
	 * "ids" holds codes separated by ';', and presence means on. The "ids-v2" key holds "code=0|1"
	 * pairs separated by ';'.
	 */
	public static final class IdStore {
		private static final String KEY_IDS = "ids";
		private static final String KEY_IDS_V2 = "ids-v2";
		/** Entry id to the code stored in the preferences. */
		public static final SparseIntArray codes = new SparseIntArray(24);

		static {
			codes.put(-20, -2);
			codes.put(-10, -1);
			codes.put(70, 14);
			codes.put(20, 3);
			codes.put(30, 4);
			codes.put(100, 16);
			codes.put(40, 2);
			codes.put(60, 1);
			codes.put(50, 0);
			codes.put(35, 12);
			codes.put(110, 7);
			codes.put(80, 5);
			codes.put(9, 8);
			codes.put(140, 11);
			codes.put(170, 9);
			codes.put(160, 13);
			codes.put(150, 15);
			codes.put(11, 17);
			codes.put(8, 18);
			codes.put(31, 19);
			codes.put(32, 20);
			codes.put(33, 21);
			codes.put(34, 26);
			codes.put(370, 22);
			codes.put(36, 24);
			codes.put(37, 25);
			codes.put(180, 27);
		}

		/**
		 * An id missing from codes is written as -1. That is also the code of id -10, so it reads
		 * back as -10.
		 */
		private static int toStoredId(int id) {
			int index = codes.indexOfKey(id);
			if (index >= 0) {
				return codes.valueAt(index);
			}

			return -1;
		}

		/**
		 * indexOfValue scans the values one by one. Every value in codes is unique, so the reverse
		 * mapping is unambiguous; for example, 14 gives 70. An unknown code gives -10.
		 */
		private static int toEntryId(int id) {
			int index = codes.indexOfValue(id);
			if (index >= 0) {
				return codes.keyAt(index);
			}

			return -10;
		}

		/**
		 * Marks every listed code as enabled; for example, "14;3" gives {20:true, 70:true}. A
		 * non-numeric item makes parseInt throw NumberFormatException, which propagates out of
		 * loadIds.
		 */
		private static SparseBooleanArray parseLegacyIds(@NonNull String savedString) {
			final String[] items = savedString.split(";");
			final SparseBooleanArray array = new SparseBooleanArray(items.length);
			for (String item : items) {
				final int id = toEntryId(Integer.parseInt(item));
				array.put(id, true);
			}
			return array;
		}

		/**
		 * Skips items that do not split into exactly two parts around '=', and treats any nonzero
		 * value as on. For example, "14=1;3=0" gives {70:true, 20:false}. Non-numeric parts throw
		 * NumberFormatException.
		 */
		private static SparseBooleanArray parseIds(@NonNull String savedString) {
			final String[] items = savedString.split(";");
			final SparseBooleanArray array = new SparseBooleanArray(items.length);
			for (String item : items) {
				final String[] idSwitch = item.split("=");
				if (idSwitch.length != 2) continue;
				final int id = toEntryId(Integer.parseInt(idSwitch[0]));
				final boolean isEnabled = Integer.parseInt(idSwitch[1]) != 0;
				array.put(id, isEnabled);
			}
			return array;
		}

		/**
		 * Walks keys in the ascending order SparseBooleanArray keeps. For example, {20:false,
		 * 70:true} is written as "3=0;14=1". size*4 is only the builder's starting capacity.
		 */
		private static String serializeIds(@NonNull SparseBooleanArray array) {
			final int size = array.size();
			final StringBuilder sb = new StringBuilder(size * 4);
			for (int i = 0; i < size; i++) {
				int id = array.keyAt(i);
				sb.append(toStoredId(id)).append("=").append(array.valueAt(i) ? 1 : 0);
				if (i != size - 1) {
					sb.append(";");
				}
			}
			return sb.toString();
		}

		/**
		 * An id that has never been stored is allowed; only an explicit false disables it.
		 */
		public static boolean isIdAllowed(int id, SparseBooleanArray ids) {
			final int i = ids.indexOfKey(id);
			return i < 0 || ids.valueAt(i);
		}

		/**
		 * The v2 key wins when present. Legacy data is rewritten as v2 and the old key is removed
		 * in a single edit, so migration happens once. apply() writes in the background while the
		 * parsed array returns at once. With neither key, the empty array leaves every id allowed
		 * through isIdAllowed.
		 */
		public static SparseBooleanArray loadIds(@NonNull SharedPreferences sp) {
			if (sp.contains(KEY_IDS_V2)) {
				return parseIds(sp.getString(KEY_IDS_V2, ""));
			} else if (sp.contains(KEY_IDS)) {
				// migrate the legacy format to the v2 format
				final SparseBooleanArray idsV2 = parseLegacyIds(sp.getString(KEY_IDS, ""));
				sp.edit().putString(KEY_IDS_V2, serializeIds(idsV2)).remove(KEY_IDS).apply();
				return idsV2;
			} else {
				return new SparseBooleanArray(0);
			}
		}

		/**
		 * Overwrites only the v2 key and leaves any legacy key alone.
		 */
		public static void saveIds(@NonNull SharedPreferences sp, @NonNull SparseBooleanArray ids) {
			sp.edit().putString(KEY_IDS_V2, serializeIds(ids)).apply();
		}
	}

	/**
	 * Fixes the action at construction and reads the current board's ACL manager again on every
	 * isAllowed call.
	 */
	static final class AclPolicy {

		private boolean isAclIgnored = false;
		private final boolean isMeet;
		private boolean isActions;

		/**
		 * Each flag needs an exact string match. isAclIgnored short-circuits only ids 20, 40, 11
		 * and 30, skipping their meet-config checks.
		 */
		AclPolicy(String action){
			isMeet = TextUtils.equals(action, "MEET");
			isActions = TextUtils.equals(action, "actions");
			isAclIgnored = TextUtils.equals(action, "FILE_REQUEST_ADD_FILE");
			Log.d("ACLConfig", "ACLConfig: isACLIgnored={}", isAclIgnored);
		}

		/**
		 * A null ACL manager usually permits the entry, but ids 10 and 35 need a manager and give
		 * false without one. Ids with no case give true. For example, id 60 with no manager and
		 * the whiteboard enabled gives true.
		 */
		boolean isAllowed(int id) {

			AclManager aclManager = MepCoreManager.getInstance().getBoardManager();

			switch (id) {
				case 20:
					if (isAclIgnored) return true;
					return MeetFeatureConfig.canAddFile() && MeetFeatureConfig.getConfig().isGalleryEnabled();
				case 40:
					if (isAclIgnored) return true;
					return MeetFeatureConfig.canAddFile() && MeetFeatureConfig.getConfig().isFilesEnabled();
				case 50:
					return aclManager == null || aclManager.canUseNotes();
				case 60:
					return (aclManager == null || aclManager.canUseBookmarks()) && MeetFeatureConfig.getConfig().isWhiteboardEnabled();
				case 70:
					return aclManager == null || aclManager.canUseClips();
				case 80:
				case 370:
					return (aclManager == null || aclManager.canUseWebinar()) && MeetFeatureConfig.getConfig().isWebEnabled();
				case 100:
					return (aclManager == null || aclManager.canUseMeetingRoom()) && MeetFeatureConfig.getConfig().isContactsEnabled();
				case 110:
					return (aclManager == null || aclManager.canUseReminders()) && MeetFeatureConfig.getConfig().isLocationEnabled();
				case 130:
					return MeetFeatureConfig.canAddFile();
				// Without a manager the answer is true even before the premium-plus check. In
				// "actions" mode the user must be able to receive notifications and also hold at
				// least one listed capability; tasks count only when the enable_todo flag is also
				// on.
				case 8:
					if (aclManager == null) {
						return true;
					}
					if (MyProfileInteractorImpl.getInstance().getPermissions().isPremiumPlusUser()) {
						return false;
					}
					if (isActions) {
						return aclManager.canReceiveNotifications() && (aclManager.canUseTimeline()
								|| (aclManager.canUseTasks() && FeatureFlags.getInstance().getBoolean(R.bool.enable_todo))
								|| aclManager.canUsePolls()
								|| aclManager.canUseLinks()
								|| aclManager.canUseComments()
								|| aclManager.canUseCalendar()
								|| aclManager.canUseVideo()
								|| aclManager.canUseWhiteboard()
								|| aclManager.canUseForms());
					}
					return aclManager.canUseMeetings() || aclManager.canReceiveNotifications();
				case 9:
					if (aclManager != null) {
						return aclManager.canManageLinks();
					}
					return true;
				case 10:
					return aclManager != null && aclManager.canUseFolders();
				case 11:
					if (isAclIgnored) return true;
					return MeetFeatureConfig.canAddFile() && MeetFeatureConfig.getConfig().isScanEnabled();
				case 30:
					if (isAclIgnored) return true;
					return MeetFeatureConfig.canAddFile() && MeetFeatureConfig.getConfig().isCameraEnabled();
				// For ids 31 to 37, premium-plus users are refused before the ACL is consulted.
				case 31:
					if (MyProfileInteractorImpl.getInstance().getPermissions().isPremiumPlusUser()) {
						return false;
					}
					return aclManager == null || aclManager.canUsePolls();
				case 32:
					if (MyProfileInteractorImpl.getInstance().getPermissions().isPremiumPlusUser()) {
						return false;
					}
					return aclManager == null || aclManager.canUseTimeline();
				case 33:
					if (MyProfileInteractorImpl.getInstance().getPermissions().isPremiumPlusUser()) {
						return false;
					}
					return aclManager == null || aclManager.canUseLinks();
				case 34:
					if (MyProfileInteractorImpl.getInstance().getPermissions().isPremiumPlusUser()) {
						return false;
					}
					return aclManager == null || aclManager.canUseVideo();
				case 35:
					if (MyProfileInteractorImpl.getInstance().getPermissions().isPremiumPlusUser()) {
						return false;
					}
					return aclManager != null && aclManager.canUseTasks();
				case 36:
					if (MyProfileInteractorImpl.getInstance().getPermissions().isPremiumPlusUser()) {
						return false;
					}
					// Besides the file permission, this entry stays hidden whenever the action is
					// "MEET".
					return (aclManager == null || aclManager.canUseFiles()) && !isMeet;
				case 37:
					if (MyProfileInteractorImpl.getInstance().getPermissions().isPremiumPlusUser()) {
						return false;
					}
					return aclManager == null || aclManager.canUseCalendar();
				default:
					return true;
			}
		}
	}

	/**
	 * Builds a fresh table for each action. Ids missing from the table, such as 24 or 140, count
	 * as enabled; -20 and -10 are always disabled.
	 */
	static final class TypeFilter {

		private final SparseBooleanArray enabledByType = new SparseBooleanArray(16);

		TypeFilter(String action) {
			boolean isChat = TextUtils.equals(action, "CHAT");
			boolean isFiles = TextUtils.equals(action, "FILES");
			boolean isFlow = TextUtils.equals(action, "FLOW");
			boolean isMeet = TextUtils.equals(action, "MEET");
			boolean isSR = TextUtils.equals(action, "SR");
			boolean isNewItem = AddFileHelper.isNewItemAction(action);
			boolean isLeaveMessage = TextUtils.equals(action, "LEAVE_MESSAGE");
			boolean isMeetChat = TextUtils.equals(action, "MEET_CHAT");
			boolean isOnlyRequest = TextUtils.equals(action, "FILE_REQUEST_ADD_FILE");
			boolean isActions = TextUtils.equals(action, "actions");

			// For a null action every flag is false, which leaves 100, 60, 50, 110, 500, 80, 30,
			// 40 and 20 on and every other listed id off.
			enabledByType.put(-20, false);
			enabledByType.put(-10, false);
			enabledByType.put(10, isFiles);

			enabledByType.put(70, isChat || isFiles);
			enabledByType.put(100, !isMeet && !isSR && !isMeetChat && !isLeaveMessage && !isNewItem && !isOnlyRequest && !isActions);

			enabledByType.put(60, !isFlow && !isSR && !isMeetChat && !isLeaveMessage && !isNewItem && !isOnlyRequest && !isActions);
			enabledByType.put(50, !isFlow && !isSR && !isMeetChat && !isLeaveMessage && !isNewItem && !isOnlyRequest && !isActions);
			enabledByType.put(35, isChat || isActions);
			enabledByType.put(11, isChat || isFiles || isFlow || isLeaveMessage || isNewItem || isOnlyRequest);

			enabledByType.put(9, isFlow || isMeet || isNewItem || isOnlyRequest);
			enabledByType.put(110, !isSR && !isMeetChat && !isLeaveMessage && !isNewItem && !isOnlyRequest && !isActions);
			enabledByType.put(500, !isSR && !isActions);
			enabledByType.put(80, !isSR && !isMeetChat && !isLeaveMessage && !isNewItem && !isOnlyRequest && !isActions);
			enabledByType.put(30, !isMeetChat && !isActions);

			// For "actions" the only listed ids left on are 35, 8, 31 to 34, 36 and 37.
			enabledByType.put(8, isChat || isFiles || isMeet || isNewItem || isOnlyRequest || isActions);

			enabledByType.put(31, isChat || isActions);
			enabledByType.put(32, isChat || isActions);
			enabledByType.put(33, isChat || isActions);
			enabledByType.put(34, isChat || isActions);
			enabledByType.put(36, isChat || isActions);
			enabledByType.put(37, isChat || isActions);
			enabledByType.put(370, isNewItem && ! isActions);

			enabledByType.put(40, !isActions);
			enabledByType.put(20, !isActions);
			// Ask AI (180) is on only for "CHAT". For that action 70 is also on and 10 is off.
			enabledByType.put(180, isChat);
		}

		boolean isEnabled(int id) {
			final int i = enabledByType.indexOfKey(id);
			return i < 0 || enabledByType.valueAt(i);
		}
	}

	/**
	 * Checks that do not depend on the action. Ids 8, 36 and 37 need an internal user, 9 needs a
	 * linked client and 34 needs the meeting feature to be ready.
	 */
	static final class FeatureGate {

		static boolean isAvailable(int id) {
			switch (id) {
				case 8:
				case 36:
				case 37:
					return MyProfileInteractorImpl.getInstance().getPermissions().isInternalUser();
				case 9:
					return MEPClient.isLinked();
				case 34:
					return BinderUtil.isMeetingFeatureReady();
				default:
					break;
			}
			return true;
		}
	}

	/**
	 * Special ids are on only when overrides holds true for them. Any other id listed in
	 * resourceBoolIds follows its boolean resource, and an unlisted id is on.
	 */
	static final class FeatureToggle {
		private static final SparseIntArray resourceBoolIds = new SparseIntArray(8);
		static {
			resourceBoolIds.put(35, R.bool.enable_todo);
			resourceBoolIds.put(110, R.bool.file_import_entry_location);
			resourceBoolIds.put(500, R.bool.enable_more);
			resourceBoolIds.put(11, R.bool.file_import_entry_scan);
			resourceBoolIds.put(80, R.bool.file_import_entry_web);
			// Calling a static method of MenuIcons makes that class initialize, filling its table,
			// while FeatureToggle is still initializing.
			MenuIcons.getExtension();
		}

		private static SparseBooleanArray overrides = new SparseBooleanArray(0);
		static boolean isFeatureEnabled(int id) {
			if (isSpecialType(id)) {
				int index = overrides.indexOfKey(id);
				return index >= 0 && overrides.valueAt(index);
			}

			int index = resourceBoolIds.indexOfKey(id);
			boolean enabled = index < 0 || FeatureFlags.getInstance().getBoolean(resourceBoolIds.valueAt(index));

			// the "more" entry also depends on the meet configuration
			if (id == 500) {
				// Even when its resource flag is on, 500 also needs canJoinAudio to be true.
				enabled = enabled && MeetFeatureConfig.getConfig().canJoinAudio();
			}

			return enabled;
		}
	}

	/**
	 * typeBits maps an entry id to its option bit, and optionNames maps that bit to its JSON key.
	 * The mask starts with all 20 bits set, so every option begins enabled.
	 */
	public static final class AddFileOptions {
		private static final SparseIntArray typeBits = new SparseIntArray(16);
		static {
			typeBits.put(20, 0x00000002);
			typeBits.put(30, 0x00000004);
			typeBits.put(60, 0x00000001);
			typeBits.put(50, 0x00000008);
			typeBits.put(110, 0x00004000);
			typeBits.put(80, 0x00002000);
			typeBits.put(9, 0x00000020);
			typeBits.put(140, 0x00000800);
			typeBits.put(170, 0x00000200);
			typeBits.put(160, 0x00000100);
			typeBits.put(150, 0x00008000);
			typeBits.put(500, 0x00000080);
			typeBits.put(100, 0x00020000);
			typeBits.put(70, 0x00010000);
			typeBits.put(40, 0x00040000);
			typeBits.put(11, 0x00080000);
		}

		private static final SparseArray<String> optionNames = new SparseArray<String>(20);
		static {
			optionNames.put(1, "plusNewPage");
			optionNames.put(2, "plusGallery");
			optionNames.put(4, "plusCamera");
			optionNames.put(8, "plusWebDoc");
			optionNames.put(0x00002000, "plusWebClip");
			optionNames.put(0x00000010, "plusDesktopRemote");
			optionNames.put(0x00000020, "plusBinderPage");
			optionNames.put(0x00000100, "plusBox");
			optionNames.put(0x00000200, "plusDropbox");
			optionNames.put(0x00000400, "plusEvernote");
			optionNames.put(0x00000800, "plusGoogleDrive");
			optionNames.put(0x00001000, "plusWebDAV");
			optionNames.put(0x00004000, "plusLocation");
			optionNames.put(0x00008000, "plusOneDrive");
			optionNames.put(0x00020000, "plusLocalContact");
			optionNames.put(0x00010000, "plusClip");
			optionNames.put(0x00040000, "plusLocalSD");
			optionNames.put(0x00080000, "plusScanDocument");
		}

		private int mask = 0x000FFFFF; // 20 option bits

		/**
		 * A null group, empty tags or malformed tag JSON all leave the full mask. An absent
		 * options key reaches parseOptions as an empty string, which also leaves the full mask.
		 */
		AddFileOptions(@Nullable GroupObject mainGroup) {
			if (mainGroup != null) {
				String tagsStr = mainGroup.getGroupTags();
				if (!TextUtils.isEmpty(tagsStr)) {
					try {
						JSONObject tags = new JSONObject(tagsStr);
						String optionsStr = tags.optString("JSON_Android_Add_File_Options");
						mask = parseOptions(optionsStr);
					} catch (JSONException e) {
						Log.w(TAG_ADD_FILE, "", e);
					}
				}
			}
		}

		/**
		 * Clears a bit only when its key exists, reads as a non-empty string and holds the int 0;
		 * any other value keeps the bit. For example, {"plusCamera":0,"plusGallery":1} gives
		 * 0x000FFFFB. A JSONException from a non-numeric value returns the bits cleared up to that
		 * point.
		 */
		public static int parseOptions(final String optionsStr) {
			int mask = 0x000FFFFF;
			if (!TextUtils.isEmpty(optionsStr)) {
				try {
					JSONObject options = new JSONObject(optionsStr);
					for (int i = 0, s = optionNames.size(); i < s; i++) {
						String name = optionNames.valueAt(i);
						if (options.has(name) && !TextUtils.isEmpty(options.getString(name))) {
							if (options.getInt(name) == 0) {
								mask &= ~optionNames.keyAt(i);
							}
						}
					}
				} catch (JSONException e) {
					Log.w(TAG_ADD_FILE, "", e);
				}
			}
			return mask;
		}

		/**
		 * With mask 0x000FFFFB, id 30 maps to bit 4, which is cleared, so the result is false. Id
		 * 35 has no bit, so the result is true.
		 */
		boolean isOptionEnabled(int id) {
			final int i = typeBits.indexOfKey(id);
			return i < 0 || (typeBits.valueAt(i) & mask) != 0;
		}
	}

	/**
	 * With no board, every id is visible. The chat controller is looked up in KeyedCache by the
	 * board's object id; if none is found, the feed checks are skipped. An id that passes its own
	 * check still has to pass the board-kind rule below.
	 */
	static final class ChatEntryFilter {
		static boolean isVisible(@Nullable Board board, int id) {

			if (null == board) return true;

			ChatController chatController = (ChatController) KeyedCache.getInstance().get(board.getObjectId(), "ChatController");
			ChatFeed feed = chatController == null ? null : chatController.getPresenter();
			switch (id){
				case 35: {
					if (feed != null && !feed.isTodoEnabled()) {
						return false;
					}
					UserBinder userBinder = board.getUserBoard();
					if (userBinder != null && userBinder.isOrgPublicBoard()) {
						return false;
					}
					break;
				}
				case 110: {
					if (feed != null && !feed.isLocationEnabled()) {
						return false;
					}
					break;
				}
				case 180: {
					if(MyProfileInteractorImpl.getInstance().getPermissions().isInternalUser() || !hasUnfinishedTask(board)){
						return false;
					}
					break;
				}
				default:
					break;
			}

			// Social channels allow only 8, 20, 30, 40, 70 and 500, and ACD boards allow only 11,
			// 20, 30, 40 and 500. Other board types hide 31 to 37.
			if (BinderUtil.isSocialChannel(board)) {
				if (id != 8
						&& id != 20
						&& id != 30
						&& id != 40
						&& id != 70
						&& id != 500) return false;
			} else if (board.isAcd()) {
				if (id != 11
						&& id != 20
						&& id != 30
						&& id != 40
						&& id != 500) return false;
			} else if(board.isBoardType()){
				switch (id){
					case 31:
					case 32:
					case 33:
					case 34:
					case 35:
					case 36:
					case 37:
						return false;
				}
			}

			return true;
		}
	}

	/**
	 * A filter that never hides an entry, whatever the id.
	 */
	static final class AcceptAll {
		static boolean isAccepted(int id) {
			return true;
		}
	}
}
