/*
 * Shows the list of presence choices, which are the presets followed by the account's custom
 * templates, and lets the user pick one, add a new one or delete a custom one after a
 * confirmation. The fragment builds a PresenceStatusPresenter from the current permissions entity
 * and attaches itself as that presenter's view in onViewCreated. The presenter then calls back
 * with refresh, showError and presence changes. Row selection goes straight to the presenter,
 * while add and home go to the Listener set through setListener3, which may be null. Deletion
 * takes two steps: the message is stored in the dialog's extras and is removed only when that
 * dialog is dismissed.
 */
package app.conversations;

import app.binder.MyProfileInteractorImpl;
import app.binder.PresenceInteractor;
import app.core2.ApplicationDelegate;
import app.model.UserEntity;
import app.mvp.MxFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

public class EditPresenceFragment extends MxFragment implements EditPresenceView {
    /**
     * Receives row callbacks from PresenceStatusAdapter, and each one passes the tapped message
     * through unchanged.
     */
    private final PresenceStatusAdapter.PresenceActionListener presenterListener = new PresenceStatusAdapter.PresenceActionListener() {
        @Override
        public void onDelete(@NonNull PresenceMessage presence) {
            // A delete request only opens the confirmation dialog, and nothing is removed at this
            // point.
            confirmDelete(presence);
        }

        @Override
        public void onEdit(@NonNull PresenceMessage presence) {
            if (listener != null) {
                listener.onDelete(presence);
            }
        }

        @Override
        public void onSelect(@NonNull PresenceMessage presence) {
            // Selecting a row lets the presenter send the status update at once.
            presenter.onMessageSelected(presence);
        }
    };

    /**
     * Field initializers run when the fragment is constructed, so the presenter subscribes to
     * template changes before any view exists.
     */
    private final UserEntity session = MyProfileInteractorImpl.getInstance().getPermissions();
    private final OooMessagesView presenter = new PresenceStatusPresenter(session);
    private PresenceStatusAdapter adapter = new PresenceStatusAdapter(presenterListener);
    private TextView disableHint;
    private Listener listener;

    /**
     * Editing is allowed unless the data is missing, is a bad request, or has status 200 without
     * customization. For example, status 200 with customized false gives false and the hint is
     * shown, while status 100 gives true and the hint is hidden.
     */
    private static boolean canEditPresence(@Nullable PresenceInteractor.PresenceData data) {
        if (data == null) {
            return false;
        }

        if (data.isBadRequest()) {
            return false;
        }

        return data.status != 200 || data.customized;
    }

    private void onAddClicked(View ignored) {
        if (listener != null) {
            listener.onAdd();
        }
    }

    private void confirmDelete(@Nullable PresenceMessage presence) {
        FragmentActivity activity = this.getActivity();
        if (activity == null || presence == null) {
            return;
        }

        AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
        builder.setTitle(R.string.Delete_Status)
                .setMessage(R.string.You_wont_be_able_to_recover)
                .setPositiveButtonWithColor(R.string.Delete, this, ApplicationDelegate.getColor2(R.color.mxColorDanger))
                .setNegativeButton(R.string.Cancel, this);

        // The message is serialized under "entity" so that onDialogDismissed can rebuild it from
        // the dialog's arguments, and the tag passed below is what identifies this dialog there.
        Bundle bundle = new Bundle();
        bundle.putBundle("entity", presence.toBundle());
        builder.setExtras(bundle);
        super.showDialog2(builder.create(), "delete_presence_status");
    }

    @Override
    public void refresh() {
        // The adapter receives the whole rebuilt list each time: the presets first, then the
        // custom templates.
        adapter.setItems(presenter.getMessages());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_edit_presence, container, false);
    }

    @Override
    public void onDestroy() {
        // onDestroyView runs before onDestroy, so presenter.destroy has already cleared its view
        // when detachView unsubscribes the template listener.
        super.onDestroy();
        presenter.detachView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (listener != null) {
                listener.onHome();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        super.setHasOptionsMenu(true);

        RecyclerView recyclerView = view.findViewById(R.id.edit_presence_status_list);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.edit_presence_status_add).setOnClickListener(this::onAddClicked);

        disableHint = view.findViewById(R.id.edit_presence_status_disable_hint);

        // The presenter is attached only after the list and the hint are bound, because attachView
        // calls refresh at once and later presence callbacks write to disableHint.
        presenter.attachView(this);
    }

    @Override
    public void showError(int error) {
        FragmentActivity activity = this.getActivity();
        if (activity == null) {
            return;
        }

        AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(activity);
        // error code for a missing network connection
        if (error == 3000) {
            builder.setTitle(R.string.No_internet_connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                    .setPositiveButton(R.string.OK, this);
        } else {
            builder.setTitle(R.string.Something_went_wrong)
                    .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                    .setPositiveButton(R.string.OK, this);
        }
        super.showDialog2(builder.create(), "error");
    }

    @Override
    public void onPresenceChanged(@Nullable PresenceInteractor.PresenceData data) {
        // Clears the floating progress that the presenter shows with ensureFloatView before an
        // update.
        this.hideFloatingView();

        adapter.setPresence(data);

        // The hint text changes only in the two cases below. For null data the hint becomes
        // visible with whatever text it already held.
        disableHint.setVisibility(canEditPresence(data) ? View.GONE : View.VISIBLE);
        if (data != null && data.isBadRequest()) {
            disableHint.setText(R.string.You_are_unable_to_customize_your_status);
        } else if (data != null && data.status == 200 && !data.customized) {
            disableHint.setText(R.string.You_are_unable_to_customize_your_status_while_in_a_meeting);
        }
    }

    void setListener3(@Nullable Listener l) {
        listener = l;
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment dialogFragment) {
        super.onDialogDismissed(dialogFragment);
        String tag = dialogFragment.getTag();
        Bundle bundle = dialogFragment.getArguments();
        // A dialog without arguments is ignored.
        if (bundle == null) {
            return;
        }

        // Only the dialog tagged by confirmDelete leads to a removal. Error dialogs also report to
        // this fragment and do nothing here.
        if ("delete_presence_status".equals(tag)) {
            PresenceMessage presence = PresenceMessage.fromBundle(bundle.getBundle("entity"));
            presenter.onMessageRemoved(presence);
        }
    }

    /**
     * Implemented by the host screen: onHome is fired by the toolbar home button, and onAdd by the
     * add view.
     */
    interface Listener {
        void onAdd();

        void onDelete(PresenceMessage presence);

        void onHome();
    }
}
