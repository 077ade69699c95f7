/*
 * Shows the pending join requests of one binder in a list and lets the user approve or decline
 * each. The presenter is bound to the binder from the arguments in onCreate, attached once the
 * list exists in onViewCreated, detached with the view and destroyed with the fragment. Between
 * attach and detach it pushes the full list, additions and removals through the InviteListView
 * callbacks. Approving or declining hands the request to the presenter and drops its row at once,
 * and the empty label tracks whether any row is left.
 */
package com.belrazo.binder.ui.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

import app.model.BoardUserGroup;
import app.model.Feed2;
import app.mvp.MxFragment;
import parcel.ParcelUtils;

/**
 * The requests to join a conversation (opened from the chat's "users requesting to join" banner and
 * pending-invites row, with the chat's arguments: "UserBinderVO"). Each request can be approved or
 * declined; the screen closes when the current user loses the right to handle them.
 */
public class MemberRequestsFragment extends MxFragment implements InviteListView {

    /**
     * Created with the fragment, so the same presenter and adapter live across view re-creation;
     * only the presenter's view is swapped by attachView and detachView.
     */
    private final MemberRequestsPresenter presenter = new ChatInvitePresenter();
    private final RequestsAdapter adapter = new RequestsAdapter();
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments or a parcel under that key, initWithBinder is not called.
        UserBinderVO vo = getArguments() != null
                ? ParcelUtils.unwrap(getArguments().getParcelable("UserBinderVO")) : null;
        if (vo != null) {
            presenter.initWithBinder(vo);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_member_requests, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(R.id.member_requests_list);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
        emptyView = view.findViewById(R.id.member_requests_empty);
        // Attached last, after the adapter and empty label are in place, so the first list the
        // presenter pushes has somewhere to land.
        presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        // Detached before the view goes, so no callback reaches the old list; the adapter keeps
        // its rows for the next view.
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.destroy();
        super.onDestroy();
    }

    // InviteListView

    @Override
    public void close() {
        // Finishes the whole hosting activity, not only this fragment; when the fragment has no
        // activity nothing happens.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /** New requests arrived. */
    @Override
    public void addItems(List<Feed2> items) {
        adapter.add(items);
        refreshEmpty();
    }

    /** Requests that are gone (handled or withdrawn). */
    @Override
    public void showRequests(List<Feed2> items) {
        // Takes the given requests out of the list, matched by equals; the other rows stay.
        adapter.remove(items);
        refreshEmpty();
    }

    /** The full list of pending requests. */
    @Override
    public void setListItems(List<Feed2> items) {
        adapter.set(items);
        refreshEmpty();
    }

    private void refreshEmpty() {
        // emptyView is only set in onViewCreated, so before that the label is left alone.
        if (emptyView != null) {
            emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void onApprove(Feed2 request) {
        // The row goes right after the request is handed to the presenter, without waiting for any
        // result; a later full list from setListItems replaces the rows anyway.
        presenter.approve(request);
        adapter.remove(java.util.Collections.singletonList(request));
        refreshEmpty();
    }

    private void onDecline(Feed2 request) {
        presenter.deny(request);
        adapter.remove(java.util.Collections.singletonList(request));
        refreshEmpty();
    }

    private class RequestsAdapter extends RecyclerView.Adapter<RequestHolder> {
        private final List<Feed2> requests = new ArrayList<>();

        void set(List<Feed2> items) {
            // A null list just empties the adapter.
            requests.clear();
            if (items != null) {
                requests.addAll(items);
            }
            notifyDataSetChanged();
        }

        void add(List<Feed2> items) {
            if (items == null) {
                return;
            }
            for (Feed2 item : items) {
                // Duplicates are skipped by Feed2 equality, so a request pushed twice shows once.
                if (!requests.contains(item)) {
                    requests.add(item);
                }
            }
            notifyDataSetChanged();
        }

        void remove(List<Feed2> items) {
            // The list is redrawn only when at least one given request was actually present and
            // removed.
            if (items != null && requests.removeAll(items)) {
                notifyDataSetChanged();
            }
        }

        @NonNull
        @Override
        public RequestHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_member_request_item, parent, false);
            return new RequestHolder(row);
        }

        @Override
        public void onBindViewHolder(@NonNull RequestHolder holder, int position) {
            final Feed2 request = requests.get(position);
            // A request without an actor shows a blank name.
            BoardUserGroup requester = request.getActor2();
            holder.name.setText(requester != null ? requester.getDisplayName() : "");
            // The click handlers capture the request itself, not its position, so a click after
            // the list has shifted still acts on that row's own request.
            holder.approve.setOnClickListener(v -> onApprove(request));
            holder.decline.setOnClickListener(v -> onDecline(request));
        }

        @Override
        public int getItemCount() {
            return requests.size();
        }
    }

    private static class RequestHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final Button approve;
        final Button decline;

        RequestHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.member_request_name);
            approve = itemView.findViewById(R.id.member_request_approve);
            decline = itemView.findViewById(R.id.member_request_decline);
        }
    }
}
