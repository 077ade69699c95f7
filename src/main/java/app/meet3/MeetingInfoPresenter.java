/*
 * Presents one scheduled meet and its binder: it fills a MeetingInfoView with members, creator and
 * recordings, turns menu and dialog choices into meet updates or RSVP changes, and copies
 * recordings into another binder. initialize creates the meet interactor and binder service that
 * the other methods use, and detachView releases both and sets them to null. Schedule edits start
 * from buildMeetInfo, which copies the original meet, change one field, and go through
 * updateMeetInfo. Binder listener callbacks, meet listener callbacks and EventBus payloads lead
 * back to refreshBinderView or close the view. View calls are wrapped in null checks because a
 * callback can arrive after the view is gone.
 */
package app.meet3;

import app.core2.ApplicationDelegate;
import app.core2.CodecHolder;

import app.recurrence.RecurrenceDate;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import app.action.AbsFlowDetailsPresenter;

import app.model.Activity2;
import app.model.BoardUserGroup;
import app.model.Feed2;
import app.model.Folder;
import app.model.KeyValueItem;
import app.model.Resource;
import app.model.User;
import app.model.UserBinder;

import app.binder.BinderCallbackLogs;
import app.binder.BinderInteractor;
import app.binder.BinderService;
import app.binder.MeetInteractor;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback;
import app.binder.ResultCallback2;
import app.binder.UserMeetsInteractor;

import app.common.MeetUtil;

import app.call.ui.RsvpStatusCallback;

import app.collab.MepCoreManager;

import app.events2.Payload;

import app.feed.model.MeetInfo;

import app.image.BinderUtil;
import app.image.FileListUtils;

import app.update.CodedException;

import app.events2.EventBus;
import org.greenrobot.eventbus.Subscribe;

import parcel.ParcelUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class MeetingInfoPresenter
		extends AbsFlowDetailsPresenter<MeetingInfoView, UserBinder>
		implements MeetInteractor.MeetChangeListener {
	static final String TAG = "n";
	private MeetInteractor meetInteractor;
	private BinderService binderService;
	/**
	 * updateMembers sets this to true once the meet is ended and its scheduled end is in the past;
	 * nothing here resets it, so the participant-list branch stays in use afterwards.
	 */
	private boolean meetEnded = false;

	/**
	 * Sets a new repeat end date on the series and updates the meet.
	 */
	private void updateRepeatEndDate() {
		// Ends the series at its last occurrence date, or at the end of the previous day when
		// MeetUtil finds none. The rule is decoded from the current meet, given that end date and
		// end type 5, re-encoded, and placed in the meetingKey slot, which buildMeetInfo also
		// fills from the rule.
		Date endDate = MeetUtil.getLastOccurrenceDate(baseObject);

		if (endDate == null) {
			endDate = MeetUtil.getPreviousDayEnd(baseObject);
		}

		CodecHolder codecHolder = ApplicationDelegate.getInstance().getAppListener();
		RepeatEntity repeatEntity = codecHolder.getCodec().decode(baseObject.getRrule());
		repeatEntity.setEndDate(endDate);
		repeatEntity.setEndType(5);
		String rrule = codecHolder.getCodec().encode(repeatEntity);
		MeetInfo meetInfo = buildMeetInfo();
		meetInfo.setMeetingKey(rrule);
		updateMeetInfo(meetInfo);
	}

	/**
	 * Detaches this presenter as meet listener; bindView registers it again.
	 */
	private void clearMeetInteractorListener() {
		if (meetInteractor != null) {
			meetInteractor.setMeetListener(null);
		}
	}

	/**
	 * Excludes the current occurrence: its start time becomes a RecurrenceDate appended to the
	 * meet's exception list, and the copied meet is sent with only that list changed.
	 */
	private void addExcludedStartDate() {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(baseObject.getScheduledStartTime());
		// Calendar.MONTH counts from zero, so one is added: a start in March gives MONTH 2 and a
		// RecurrenceDate month of 3. The fields are read in the device's default time zone, which
		// new GregorianCalendar uses.
		RecurrenceDate exDate = new RecurrenceDate(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DATE),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));

		String exDateStr = baseObject.getExdate();
		// Entries are comma-joined: an existing list "A" becomes "A,B", and an empty or null list
		// becomes just the new entry.
		if (!TextUtils.isEmpty(exDateStr)) {
			exDateStr += "," + exDate.toString();
		} else {
			exDateStr = exDate.toString();
		}

		MeetInfo meetInfo = buildMeetInfo();
		// buildMeetInfo keeps the exception dates in the pin slot, so the updated list goes there.
		meetInfo.setPin(exDateStr);
		updateMeetInfo(meetInfo);
	}

	/**
	 * Passes every field of meetInfo to updateMeet2 together with the current meet and its id,
	 * with null, false or 0 in the remaining slots. The call is asynchronous, and progress stays
	 * visible until one of the callbacks hides it.
	 */
	private void updateMeetInfo(MeetInfo meetInfo) {

		// Read before the request so that the success callback acts on the state the meet had when
		// the update began.
		final boolean sameSeries = MeetUtil.isSameMeetSeries(baseObject);
		if (view != null) {
			view.showProgress();
		}
		meetInteractor.updateMeet2(baseObject,
				baseObject.getMeetId(),
				meetInfo.getTitle(),
				meetInfo.getStartTime().getTime(),
				meetInfo.getEndTime().getTime(),
				meetInfo.getMeetingId(),
				meetInfo.getSubject(),
				null,
				meetInfo.getMeetingKey(),
				meetInfo.getPin(),
				false,
				false,
				null,
				null,
				meetInfo.getReminderInterval(),
				null,
				null,
				null,
				null,
				null,
				null,
				0L,
				0L,
				null,
				new ResultCallback2<UserBinder>() {
					@Override
					public void onResult(UserBinder meet) {
						if (sameSeries) {
							// Type 206 carries this meet; onSubscribeEvent handles that type by
							// closing the view when it matches the shown meet.
							EventBus.getDefault().post(new Payload(baseObject, 206));
						}
						if (view != null) {
							view.hideProgress();
							view.showMeetDeleted();
						}
					}

					@Override
					public void onError(int errorCode, String message) {
						// Errors only hide progress and are logged; the view gets no message.
						Log.e(TAG, "updateMeetInfo errorCode{} message{}", errorCode, message);
						if (view != null) {
							view.hideProgress();
						}
					}
				});
	}

	/**
	 * Moves the series start to the next occurrence, or to the start of the next day when there is
	 * none, and keeps the meet's length.
	 */
	private void updateToNextOccurrence() {
		Date startDate = MeetUtil.getNextOccurrenceDate(baseObject);
		// 没有下一次会议（最后一场）， 则更新下一日为起始重复时间。
		if (startDate == null) {
			startDate = MeetUtil.getNextDayStart(baseObject);
		}
		// The current occurrence's duration: a 10:00 to 10:45 meet gives 2,700,000 ms, so a next
		// start at 10:00 a week later gets an end of 10:45 that day.
		long milliseconds = baseObject.getScheduledEndTime() - baseObject.getScheduledStartTime();
		Date endDate = new Date(startDate.getTime() + milliseconds);

		MeetInfo meetInfo = buildMeetInfo();
		meetInfo.setStartTime(startDate);
		meetInfo.setEndTime(endDate);
		updateMeetInfo(meetInfo);
	}

	/**
	 * Turns the callback-based copyResource into a future. Success completes it with null, and
	 * failure completes it with a CodedException that holds the error code and message. extras
	 * must not be null; the new title comes from FileListUtils.buildUniqueTitle, which is given
	 * the resource title and the "arg_file_list" names.
	 */
	private ListenableFuture<Void> copyResourceTo(Resource resource, UserBinder target, Folder toFolder, Bundle extras) {
		Log.d(TAG, "copyTo: target dir = {}", toFolder);
		final SettableFuture<Void> future = SettableFuture.create();
		ArrayList<String> list = extras.getStringArrayList("arg_file_list");
		String newTitle = FileListUtils.buildUniqueTitle(resource.getTitle(), list);
		binderService.copyResource(resource, target, toFolder, newTitle, new ResultCallback2<Void>() {
			@Override
			public void onResult(Void result) {
				future.set(null);
			}

			@Override
			public void onError(int errorCode, String message) {
				future.setException(new CodedException(errorCode, message));
			}
		});
		return future;
	}

	/**
	 * Reads every field from the original meet rather than from baseObject. The slots are reused:
	 * the recurrence rule goes in meetingKey, the time zone in meetingId and the exception dates
	 * in pin.
	 */
	private MeetInfo buildMeetInfo() {
		UserBinder binder = baseObject.getOriginalMeet();
		MeetInfo meetInfo = new MeetInfo();
		meetInfo.setTitle(binder.getTopic());
		meetInfo.setSubject(binder.getAgenda());
		meetInfo.setStartTime(new Date(binder.getScheduledStartTime()));
		meetInfo.setEndTime(new Date(binder.getScheduledEndTime()));
		meetInfo.setMeetingKey(binder.getRrule());
		meetInfo.setMeetingId(binder.getTimezone());
		meetInfo.setPin(binder.getExdate());
		meetInfo.setReminderInterval(binder.getReminderTime());
		meetInfo.setVideoEnabled(binder.isVideoEnabled());
		meetInfo.setAudioEnabled(binder.isAudioEnabled());
		meetInfo.setOwnerId(binder.getOwnerId());
		return meetInfo;
	}

	/**
	 * Copies resource when it is present and otherwise returns a future that is already complete;
	 * the trailing Void lets it act as a transformAsync step.
	 */
	private ListenableFuture copyIfNotNull(Resource resource, UserBinder target, Folder toFolder, Bundle extras, Void v) throws Exception {
		if (resource != null) {
			return copyResourceTo(resource, target, toFolder, extras);
		}
		return Futures.immediateFuture(null);
	}

	/**
	 * Copies resource and then, once that future succeeds, copies resource1 if present; when
	 * resource is null, neither is copied.
	 */
	private ListenableFuture copyThenIfNotNull(Resource resource, UserBinder target, Folder toDir, Bundle extras,
										 Resource resource1, Void v) throws Exception {
		// copy resource first, then resource1 (if any).
		if (resource != null) {
			return Futures.transformAsync(copyResourceTo(resource, target, toDir, extras),
					v1 -> copyIfNotNull(resource1, target, toDir, extras, v1),
					MoreExecutors.directExecutor());
		}
		return Futures.immediateFuture(null);
	}

	/**
	 * Same behaviour as copyIfNotNull: a present resource is copied, and a null one yields a
	 * completed future.
	 */
	private ListenableFuture copyIfPresent(Resource resource, UserBinder target, Folder toDir, Bundle extras, Void v)
			throws Exception {
		if (resource != null) {
			return copyResourceTo(resource, target, toDir, extras);
		}
		return Futures.immediateFuture(null);
	}

	/**
	 * Each step starts only after the previous future succeeds, and directExecutor runs it on the
	 * thread that completed that future. A failed copy fails the returned future and the remaining
	 * steps do not run. With resource present, resource1 follows, and resource2 is reached only
	 * when resource1 is also present. With only resource1 present, the order is resource1 then
	 * resource2. When both are null, nothing is copied.
	 */
	private ListenableFuture copyChain(Resource resource,
										 UserBinder target,
										 Folder toDir,
										 Bundle extras,
										 Resource resource1, Resource resource2,
										 Void ignore) throws Exception {
		/*
		The returned ListenableFuture chain runs the copy tasks one after another.
		 */
		if (resource != null) { // chat
			return Futures.transformAsync(copyResourceTo(resource, target, toDir, extras),
					v1 -> copyThenIfNotNull(resource1, target, toDir, extras, resource2, v1),
					MoreExecutors.directExecutor());
		} else if (resource1 != null) { // VTT
			return Futures.transformAsync(copyResourceTo(resource1, target, toDir, extras),
					v1 -> copyIfPresent(resource2, target, toDir, extras, v1),
					MoreExecutors.directExecutor());
		} else {
			return Futures.immediateFuture(null);
		}
	}

	/**
	 * The current user counts as a member when a binder member has the same user id; that decides
	 * whether a listener is registered at all.
	 */
	private void subscribeBinderCallbacks() {
		if (baseObject != null) {
			Iterator<BoardUserGroup> iterator = baseObject.getBinder().getMembers().iterator();
			boolean isMember = false;
			while (iterator.hasNext()) {
				BoardUserGroup item = iterator.next();
				User user = MyProfileInteractorImpl.getInstance().getCurrentUser();
				if (user != null && item.getUserId().equals(user.getUserId())) {
					isMember = true;
					break;
				}
			}
			// Without membership and flow model only the members are shown.
			if (!isMember && flow == null) {
				if (view != null) {
					updateMembers(baseObject.getBinder().getMembers());
					view.showCreator(baseObject.getBinder().getOwner());
					view.showRecordings(getBinderResources(), isBusy());
				}
				return;
			}
			// Binder updates, up-to-date notices and thumbnail updates rebuild the view through
			// refreshBinderView, and deletion closes it; the other callbacks only forward to
			// BinderCallbackLogs.
			binderService.setBinderEventListener(new BinderService.BinderEventListener() {
				@Override
				public void onItemsAdded(List list) {
					BinderCallbackLogs.onBinderMembersCreated(this, list);
				}

				@Override
				public void onBinderUpdated() {
					Log.d(TAG, "onBinderUpdated");
					refreshBinderView();
				}

				@Override
				public void onItemUpdated(BinderService.ItemState stateType) {
					BinderCallbackLogs.onUserEnterBinder(this, stateType);
				}

				@Override
				public void onItemsRemoved(List list) {
					BinderCallbackLogs.onBinderMembersDeleted(this, list);
				}

				@Override
				public void onLoadFailed(int errorCode, String message) {
					BinderCallbackLogs.onBinderLoadFailed(this, errorCode, message);
				}

				@Override
				public void onUpToDateFailed(int errorCode, String message) {
					BinderCallbackLogs.onBinderUpToDateFailed(this, errorCode, message);
				}

				@Override
				public void onMemberTyping(BoardUserGroup member, long seconds) {
					BinderCallbackLogs.onBinderMemberTyping(this, member, seconds);
				}

				@Override
				public void onUpToDate(boolean updated) {
					refreshBinderView();
				}

				@Override
				public void onBinderDeleted() {
					Log.d(TAG, "onBinderDeleted");
					if (view != null) {
						view.onClose();
					}
				}

				@Override
				public void onSessionsUpdated() {
					BinderCallbackLogs.onBinderSessionsUpdated(this);
				}

				@Override
				public void onSyncStarted() {
					BinderCallbackLogs.onBinderRoutingStatusUpdated(this);
				}

				@Override
				public void onError2(int errorCode, String errorMsg) {
					BinderCallbackLogs.onBinderLoadError(this, errorCode, errorMsg);
				}

				@Override
				public void onSyncFinished() {
					BinderCallbackLogs.onBinderRoutingStatusUpdated(this);
				}

				@Override
				public void onMembersCreated(List list) {
					BinderCallbackLogs.onBinderMembersCreated(this, list);
				}

				@Override
				public void onPermissionChanged(int permission) {
					BinderCallbackLogs.onBaseObjectContentEdited(this, permission);
				}

				@Override
				public void onThumbnailUpdated() {
					Log.d(TAG, "onBinderUpToDate");
					refreshBinderView();
				}

				@Override
				public void onBinderLoaded() {
					BinderCallbackLogs.onBinderSessionsUpdated(this);
				}
			});
			this.binderService.loadContent(baseObject, null);
		} else {
			Log.w(TAG, "onBinderLoadSuccess: no base object!");
		}
	}

	/**
	 * Until the meet has ended, the raw member list goes to the view. After that,
	 * MeetUtil.buildParticipantList combines members with the binder rosters, and the users of
	 * those items are shown instead.
	 */
	private void updateMembers(List<BoardUserGroup> list) {
		// Both conditions are needed: an ended meet whose scheduled end is still an hour away
		// keeps showing the plain member list.
		if (baseObject != null && baseObject.isMeetEnded() && baseObject.getScheduledEndTime() < System.currentTimeMillis()) {
			meetEnded = true;
		}
		if (meetEnded) {
			String creatorId = baseObject.getBinder().getCreatorId();
			List<MemberItem> memberItems = MeetUtil.buildParticipantList(list, baseObject.getBinder().getRosters());
			List members = new ArrayList<>();
			for (MemberItem item : memberItems) {
				members.add(item.getUser());
			}
			if (view != null) {
				view.setTeamMembers(members);
			}
		} else {
			List<User> members = new ArrayList<>();
			for (BoardUserGroup item : list) {
				members.add(item);
			}
			if (view != null) {
				view.setTeamMembers(members);
			}
		}
	}

	private MeetInteractor createMeetInteractor() {
		return new UserMeetsInteractor();
	}

	/**
	 * retrieveMembers completes asynchronously, so the member list can change after details,
	 * recordings and creator have already been redrawn.
	 */
	private void refreshBinderView() {
		retrieveMembers();
		if (view != null) {
			view.refreshDetails();
			view.showRecordings(getBinderResources(), isBusy());
			view.showCreator(binderService.getBinderSettings().getOwner());
		}
	}

	/**
	 * A type 204 payload aimed at the given binder id; the recording copy posts it on both success
	 * and failure.
	 */
	private void postEvent(String binderId) {
		Payload payload = new Payload(204);
		payload.setTarget(binderId);
		EventBus.getDefault().post(payload);
	}

	/**
	 * Returns silently after detachView has cleared the service; fetch errors are only logged.
	 */
	private void retrieveMembers() {
		if(binderService == null){
			return;
		}
		binderService.fetchMembers(new ResultCallback2<List<BoardUserGroup>>() {
			@Override
			public void onResult(List<BoardUserGroup> list) {
				updateMembers(list);
			}

			@Override
			public void onError(int errorCode, String message) {
				Log.e(TAG, "retrieveMembers errorCode{} message{}", errorCode, message);
			}
		});
	}

	/**
	 * Looks up the resource with a matching id among the binder resources, asks the service for
	 * its view URL and passes that URL to the view for sharing. If there is no match or no
	 * service, nothing happens.
	 */
	public void openRecordById(final String id) {
		if(binderService == null){
			return;
		}
		Resource resource = null;
		for (Resource binderInfo : binderService.getAllBinderInfos()) {
			if (id.equals(binderInfo.getId())) {
				resource = binderInfo;
				break;
			}
		}
		if (resource == null) {
			return;
		}
		binderService.loadBinderView(resource, new ResultCallback() {

			@Override
			public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
				if (view != null) {
					view.shareLink(viewUrl);
				}
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				if (view != null) {
					view.showShareLinkNotReady();
				}
			}
		});
	}

	@Override
	public void onFeedsUpdated(List<Feed2> feedList) {
		super.onFeedsUpdated(feedList);
		if (feedList != null && !feedList.isEmpty()) {
			Feed2 feed = feedList.get(0);
			if (feed == null) {
				return;
			}
			switch (feed.getFeedType()) {
				case 801:
				case 806:
					refreshBinderView();
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onUpToDate(boolean updated) {
		super.onUpToDate(updated);
		subscribeBinderCallbacks();
	}

	@Override
	public void onMeetsUpdated(List<UserBinder> binderList) {
		for (UserBinder binder : binderList) {
			if (BinderUtil.isSameMeet(binder, baseObject)) {
				baseObject.clearCache();
				retrieveMembers();
				if (view != null) {
					view.refreshDetails();
					view.showRecordings(getBinderResources(), isBusy());
				}
				return;
			}
		}
	}

	/**
	 * Calls dismissMeet for binder; the view only sees progress, not the result, and nothing
	 * happens once detachView has cleared the interactor.
	 */
	public void removeMember(UserBinder binder) {
		if (meetInteractor != null) {
			if (view != null) {
				view.showProgress();
			}
			meetInteractor.dismissMeet(binder, new ResultCallback2<Void>() {
				@Override
				public void onResult(Void data) {
					if (view != null) {
						view.hideProgress();
					}
				}

				@Override
				public void onError(int errorCode, String message) {
					if (view != null) {
						view.hideProgress();
					}
				}
			});
		}
	}

	@Override
	public void detachView() {
		super.detachView();
		if (meetInteractor != null) {
			meetInteractor.cleanup();
			meetInteractor = null;
		}
		if (binderService != null) {
			binderService.disconnect();
			binderService = null;
		}
	}

	/**
	 * Declines the RSVP for binder; meetInteractor must be set, because it is used here without a
	 * null check.
	 */
	public  void removeMeet(UserBinder binder) {
		if (view != null) {
			view.showProgress();
		}
		meetInteractor.setRsvpDeclined(binder, new ResultCallback2<Void>() {
			@Override
			public void onResult(Void data) {
				if (view != null) {
					view.hideProgress();
				}
			}

			@Override
			public void onError(int errorCode, String message) {
				if (view != null) {
					view.hideProgress();
				}
			}
		});
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public void onSessionsUpdated() {
	}

	@Override
	public void onMeetsCreated(List<UserBinder> list) {

	}

	@Override
	public void onMeetsDeleted(List<UserBinder> binderList) {
		for (UserBinder binder : binderList) {
			if (BinderUtil.isSameMeet(binder, baseObject)) {
				if (view != null) {
					view.onClose();
				}
				return;
			}
		}
	}

	@Override
	public void onPermissionChanged(int permission) {

	}

	/**
	 * Picks how to drop the current occurrence. A meet with a single occurrence gets an exdate.
	 * When isSameMeetSeries holds, the series moves to its next occurrence. Otherwise the series
	 * ends when isLastOccurrenceOnStartDay holds, and in every other case the occurrence gets an
	 * exdate.
	 */
	public void updateMeetSchedule() {
		boolean isOnlyOne = MeetUtil.hasSingleOccurrence(baseObject);
		boolean isOriginalMeet = MeetUtil.isSameMeetSeries(baseObject);
		boolean isLastMeet = MeetUtil.isLastOccurrenceOnStartDay(baseObject);
		Log.i(TAG, "isOnlyOne = {} isOriginalMeet = {} isLastMeet = {}", isOnlyOne, isOriginalMeet, isLastMeet);
		if (isOnlyOne) {
			//Only one meet
			addExcludedStartDate();
		} else {
			if (isOriginalMeet) {
				//series meet, move the series to the next occurrence
				updateToNextOccurrence();
			} else {
				//normal meet, end the series or add an exdate to it
				if (isLastMeet) {
					updateRepeatEndDate();
				} else {
					addExcludedStartDate();
				}
			}
		}
	}

	/**
	 * Returns a new empty list after detach so that callers can iterate without a null check.
	 */
	List<Resource> getBinderResources() {
		if (binderService != null) {
			return binderService.getAllBinderInfos();
		}
		return new ArrayList<>();
	}

	/**
	 * Gets the KeyValueItem list from LiveMeetManager.getMeetTelConf for binderId and passes it to
	 * the view's copyMeetLink; errors are only logged.
	 */
	public void loadTelConf(String binderId) {
		LiveMeetManager.getInstance().getMeetTelConf(binderId, new ResultCallback2<List<KeyValueItem>>() {
			@Override
			public void onResult(List<KeyValueItem> list) {
				if (view != null) {
					view.copyMeetLink(list);
				}
			}

			@Override
			public void onError(int errorCode, String message) {
				Log.e(TAG, "getMeetTelConf errorCode{} message{}", errorCode, message);
			}
		});
	}

	@Override
	public void initialize() {
		super.initialize();
		meetInteractor = createMeetInteractor();
		meetInteractor.setMeetListener(this);
		meetInteractor.setRsvpListener(RsvpStatusCallback.INSTANCE);
		binderService = new BinderInteractor();
	}

	@Override
	public void bindView(MeetingInfoView meetingInfoView) {
		super.bindView(meetingInfoView);
		// Keeps the interactor's meet listener set to this presenter after binding.
		if (meetInteractor != null) {
			meetInteractor.setMeetListener(this);
		}
	}

	/**
	 * Deletes baseObject through deleteMeet2; on success the view shows the meet as deleted, and
	 * failures are only logged.
	 */
	public void deleteNormalMeet() {
		if (meetInteractor == null || baseObject == null) {
			return;
		}
		Log.i(TAG, "deleteNormalMeet");
		meetInteractor.deleteMeet2(baseObject, new ResultCallback2<UserBinder>() {
			@Override
			public void onResult(UserBinder userBinder) {
				if (view != null) {
					view.showMeetDeleted();
				}
			}

			@Override
			public void onError(int errorCode, String message) {
				Log.e(TAG, "deleteMeet errorCode{} message{}", errorCode, message);
			}
		});
	}

	/**
	 * Busy while a live meet is in progress, otherwise whenever the binder service is syncing;
	 * binderService must not be null here.
	 */
	public boolean isBusy() {
		return LiveMeetManager.isMeetInProgress() ? true : binderService.isSyncing();
	}

	/**
	 * Replaces the shown meet and runs membership and listener setup again for it.
	 */
	public void setBinder(UserBinder binder) {
		baseObject = binder;
		subscribeBinderCallbacks();
	}
	/**
	 * Choice 10 calls hideMeet on binder and 20 calls archiveMeet on binder; any other value
	 * archives binder's original meet instead.
	 */
	public void onHideChoice(UserBinder binder, int choice) {
		if (choice == 10) {
			hideMeet(binder);
		} else if (choice == 20) {
			archiveMeet(binder);
		} else {
			UserBinder modifyObject = binder.getOriginalMeet();
			archiveMeet(modifyObject);
		}
	}

	/**
	 * 10 reschedules through updateMeetSchedule, 20 ends the series and 30 deletes the meet; other
	 * values are ignored.
	 */
	public void onMenuAction(int value) {
		if (value == 10) {
			updateMeetSchedule();
		} else if (value == 20) {
			// 更新repeat end date.
			updateRepeatEndDate();
		} else if (value == 30) {
			deleteNormalMeet();
		}
	}

	/**
	 * Choice 10 calls removeMember and 20 calls removeMeet on binder; any other value calls
	 * removeMeet on binder's original meet.
	 */
	public void onRemoveChoice(UserBinder binder, int choice) {
		if (choice == 10) {
			removeMember(binder);
		} else if (choice == 20) {
			removeMeet(binder);
		} else {
			UserBinder modifyObject = binder.getOriginalMeet();
			removeMeet(modifyObject);
		}
	}
	/**
	 * Sends setRsvpAcceptedNoRrule for binder and shows progress until either callback; without an
	 * interactor it does nothing.
	 */
	public void hideMeet(UserBinder binder) {
		if (meetInteractor != null) {
			if (view != null) {
				view.showProgress();
			}
			meetInteractor.setRsvpAcceptedNoRrule(binder, new ResultCallback2<Void>() {
				@Override
				public void onResult(Void data) {
					if (view != null) {
						view.hideProgress();
					}
				}

				@Override
				public void onError(int errorCode, String message) {
					if (view != null) {
						view.hideProgress();
					}
				}
			});
		}
	}
	/**
	 * Sends setRsvpAccepted for binder; as in removeMeet, meetInteractor is used without a null
	 * check.
	 */
	public void archiveMeet(UserBinder binder) {
		if (view != null) {
			view.showProgress();
		}
		meetInteractor.setRsvpAccepted(binder, new ResultCallback2<Void>() {
			@Override
			public void onResult(Void data) {
				if (view != null) {
					view.hideProgress();
				}
			}

			@Override
			public void onError(int errorCode, String message) {
				if (view != null) {
					view.hideProgress();
				}
			}
		});
	}

	/**
	 * 创建会议提醒
	 */
	public void createMeetReminder(long time) {
		// Fire and forget: success needs no handling and failures are only logged.
		if (meetInteractor != null) {
			meetInteractor.createMeetReminder2(baseObject, time, new ResultCallback2<Void>() {
				@Override
				public void onResult(Void data) {
				}

				@Override
				public void onError(int errorCode, String message) {
					Log.e(TAG, "createMeetReminder errorCode={}, message={}", errorCode, message);
				}
			});
		}
	}
	@Override
	@Subscribe
	public void onSubscribeEvent(Payload payload) {
		switch (payload.getType()) {
			case 212:
				// For type 212 the payload data must be a non-null List.
				List list = (List) payload.getData();
				if (view != null) {
					// The view is marked restartable when the posted list holds this meet.
					view.setRestartable(list.contains(baseObject));
				}
				break;
			case 206:
				if (BinderUtil.isSameMeet((UserBinder) payload.getData(), baseObject) && view != null) {
					view.onClose();
				}
				break;
			// copies a recording and its attached resources to the target binder folder
			case 107:
				// Copies the recording, then its chat resource, the service's current binder and
				// its binder info into targetBinder, in the order copyChain allows. A missing
				// bundle, record id, service or record ends handling silently.
				List<Resource> resources;

				final UserBinder targetBinder = (UserBinder) payload.getData();

				Bundle bundle = payload.getExtras();
				if(bundle==null){
					return;
				}
				BinderFolderVO parcelable = (BinderFolderVO) ParcelUtils.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
				// toDir stays null when the extras carry no folder, and is passed on unchanged.
				Folder toDir = parcelable != null ? parcelable.toBinderFolder() : null;
				final String recordId = bundle.getString("record_id");
				if (recordId == null) {
					return;
				}
				if(binderService==null){
					return;
				}
				resources = binderService.getAllBinderInfos();
				Resource recordRes = null;
				for (Resource res : resources) {
					if (recordId.equals(res.getId())) {
						recordRes = res;
						break;
					}
				}
				if (recordRes == null) {
					return;
				}
				if (view != null) {
					view.showCopying();
				}
				Resource attachedChatResource = recordRes.getAttachedChatResource();
				Resource attachedVTTResource = binderService.getCurrentBinder();
				Resource originalBinderInfo = binderService.getBinderInfo();
				Log.d(TAG, "onSubscribeEvent: ACTION_COPY_RECORD_TO, chatRes={}, vttRes={}",
						attachedChatResource, attachedVTTResource);
				final Folder finalToDir = toDir;
				// The record copy must succeed before copyChain starts. The callback receives the
				// first failure or the end of the whole chain, and runs on whichever thread
				// completed the last future.
				Futures.addCallback(Futures.transformAsync(copyResourceTo(recordRes, targetBinder, toDir, bundle), (Void unused) ->
						copyChain(attachedChatResource, targetBinder, finalToDir, bundle,
								attachedVTTResource, originalBinderInfo, unused), MoreExecutors.directExecutor()),
						new FutureCallback<Void>() {
					@Override
					public void onFailure(Throwable t) {
						Log.e(TAG, "onFailure: {}", t.getMessage());
						postEvent(targetBinder.getBinderId());
						if (view != null) {
							view.hideProgress();
							// copyResourceTo reports errors as CodedException with the service's
							// code; any other Throwable is shown with code 500.
							if (t instanceof CodedException) {
								view.showErrorCode(((CodedException) t).getCode(), t.getMessage());
							} else {
								view.showErrorCode(500, t.getMessage());
							}
						}
					}

					@Override
					public void onSuccess(Void data) {
						Log.d(TAG, "onSuccess: ");
						postEvent(targetBinder.getBinderId());

						if (view != null) {
							view.hideProgress();
							view.showCopied();
						}
					}
				}, MoreExecutors.directExecutor());
				break;

			default:
				break;
		}
		super.onSubscribeEvent(payload);
	}
}
