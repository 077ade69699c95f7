/*
 * Shows the meeting's participant list and asks for presence only for the rows on screen. onCreate
 * reads the binder and the restart flag from the arguments and builds the presenter. onViewCreated
 * wires up the toolbar, list and adapter and only then attaches the view, so presenter callbacks
 * find the adapter ready. onMembersLoaded hands the new list to the adapter, updates the count in
 * the title and queues a presence query for after layout, and the visible rows are queried again
 * each time scrolling stops. Presence results arrive through onMembersChanged, which redraws the
 * whole list.
 */
package app.meet3;

import app.mvp.MxPresenterFragment;

import parcel.ParcelUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.model.UserBinder;

import app.image.ImePadding;

import java.util.List;

public class ParticipantsFragment extends MxPresenterFragment<ParticipantsView> implements ParticipantsListener {

    public static final String logTag = "K";
    private UserBinder binder;
    private Toolbar toolbar;
    protected RecyclerView recyclerView;
    private ParticipantAdapter adapter;
    private int participantCount = 0;
    private boolean restarted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_meet_participants, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));
        ImePadding.padBottomForIme(rootView);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar_meeting_participants);
        // The navigation icon goes through the activity's back dispatcher, so it acts like the
        // system back action. Once the fragment is detached, a tap does nothing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_participants);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new ParticipantAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        // Presence is requested only when scrolling comes to rest, not on every scroll step, so
        // queries cover the rows the user stops on.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    queryVisiblePresence();
                }
            }
        });

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    private void refreshVisiblePresence() {
        queryVisiblePresence();
    }

    /**
     * Takes the visible range from the LinearLayoutManager and turns the inclusive last index into
     * an exclusive end. For example, rows 3 to 9 visible in a 20-item list give subList(3, 10),
     * which is seven items. With another layout manager, or with nothing laid out, lastPos stays
     * -1 and no query is sent, and a negative firstPos is raised to 0.
     */
    private void queryVisiblePresence() {
        if (adapter == null || recyclerView == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int firstPos = -1;
        int lastPos = -1;
        if (layoutManager instanceof LinearLayoutManager) {
            firstPos = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            lastPos = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        // subList returns a view over the adapter's list, not a copy, and the presenter reads it
        // straight away to build its user list.
        List<MemberItem> items = this.adapter.getItems();
        if (firstPos < 0) {
            firstPos = 0;
        }
        if (lastPos + 1 > 0 && lastPos + 1 <= items.size()) {
            Log.d(logTag, "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos + 1);
            List<MemberItem> showingItems = items.subList(firstPos, lastPos + 1);
            if (presenter != null) {
                presenter.queryPresence(showingItems);
            }
        }
    }


    /**
     * The title is the Participants string followed by the count in parentheses, so 12 members
     * give Participants(12).
     */
    private void updateTitle() {
        if (toolbar != null) {
            toolbar.setTitle(this.getString(R.string.Participants) + "(" + participantCount + ")");
        }
    }

    @Override
    public void onClose() {
        UIDeviceHelper.popFragment(getActivity());
    }

    /**
     * The argument is ignored. The presenter passes either null or a subset, and in both cases
     * every row is rebound.
     */
    @Override
    public void onMembersChanged(List<MemberItem> items) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads that arrive before onCreate has set the binder, or before the adapter exists, are
     * dropped. The same list object goes to the adapter, which sorts it in place.
     */
    @Override
    public void onMembersLoaded(List<MemberItem> items) {
        if (items == null || binder == null || adapter == null) {
            return;
        }
        this.participantCount = items.size();
        adapter.setItems(items);
        final ParticipantsFragment that = this;
        // Posting the call delays it until the RecyclerView has laid out the new items, so the
        // visible positions it reads belong to the new list.
        recyclerView.post(() -> that.refreshVisiblePresence());
        updateTitle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The restart flag is optional and stays false when absent. The UserBinderVO argument must
        // be present, because its unwrapped value is used directly.
        if (getArguments().containsKey("start_meet_is_restart_flag")) {
            this.restarted = getArguments().getBoolean("start_meet_is_restart_flag");
        }
        UserBinderVO binderVo = (UserBinderVO) ParcelUtils.unwrap(getArguments().getParcelable("UserBinderVO"));
        // setData and setRestarted must run before attachView, because attachView reads the
        // restart flag and uses the BinderInteractor that setData creates.
        presenter = new ParticipantsPresenter();
        binder = binderVo.toUserBinder();
        presenter.setData(binder);
        presenter.setRestarted(restarted);
    }
}
