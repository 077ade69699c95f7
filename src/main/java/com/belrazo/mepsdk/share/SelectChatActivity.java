/*
 * Returns the conversation the user taps to the caller that started this screen for a result.
 * createIntent stores the sendable-only flag, and onCreate filters the conversation manager's
 * active boards into chats once, before the adapter is attached. onChatSelected copies the tapped
 * binder into a UserBinderVO, wraps it under the "data" extra and finishes with RESULT_OK. The up
 * arrow finishes without setting a result.
 */
package com.belrazo.mepsdk.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.collab.MepCoreManager;
import app.image.BinderUtil;
import app.model.UserBinder;
import app.mvp.MxActivity;
import parcel.ParcelUtils;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

/**
 * Picks one of the user's active conversations and hands it back to the caller as the result's
 * "data" (a wrapped UserBinderVO); the quick-link browser sends a web clip there. With
 * sendableOnly, conversations the user cannot post to are left out.
 */
public class SelectChatActivity extends MxActivity {
    /**
     * Read back in onCreate; when the extra is absent it counts as false, so all active
     * conversations are listed.
     */
    private static final String EXTRA_SENDABLE_ONLY = "sendable_only";

    /**
     * Filled once in onCreate and not changed afterwards, so adapter positions index straight into
     * it.
     */
    private final List<UserBinder> chats = new ArrayList<>();

    public static Intent createIntent(Context context, boolean sendableOnly) {
        Intent intent = new Intent(context, SelectChatActivity.class);
        intent.putExtra(EXTRA_SENDABLE_ONLY, sendableOnly);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_select_chat);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.Conversations);
        }

        boolean sendableOnly = getIntent().getBooleanExtra(EXTRA_SENDABLE_ONLY, false);
        for (UserBinder binder : MepCoreManager.getInstance().getConversationManager().getActiveBoards()) {
            // With sendableOnly false the check short-circuits and BinderUtil is never asked;
            // otherwise a binder is kept only when its board binder is not send-blocked.
            if (!sendableOnly || !BinderUtil.isChannelSendBlocked(binder.getBoardBinder())) {
                chats.add(binder);
            }
        }
        // The empty text shows only when the filter left nothing, for example when every active
        // board is send-blocked; the list still gets an adapter with zero rows.
        findViewById(R.id.tv_empty).setVisibility(chats.isEmpty() ? View.VISIBLE : View.GONE);

        RecyclerView list = findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough;
                // rows use the platform's one-line layout and its text1 view.
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                UserBinder chat = chats.get(position);
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(BinderUtil.getBinderName(chat));
                // The listener is set again on each bind, so a recycled row reports the
                // conversation it shows now.
                holder.itemView.setOnClickListener(v -> onChatSelected(chat));
            }

            @Override
            public int getItemCount() {
                return chats.size();
            }
        });
    }

    private void onChatSelected(UserBinder chat) {
        UserBinderVO vo = new UserBinderVO();
        // The value object, not the live UserBinder, is what gets wrapped into the result.
        vo.copyFrom(chat);
        Intent data = new Intent();
        data.putExtra("data", ParcelUtils.wrap(vo));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home; finishing here sets no
        // result, so the caller gets the platform's canceled result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
