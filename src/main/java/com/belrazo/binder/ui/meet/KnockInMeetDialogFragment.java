package com.belrazo.binder.ui.meet;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

import app.image.ViewModelFactory;
import app.model.SessionRoster;

/**
 * Shown to the host when people knock on the meeting (they wait in its waiting room, e.g. of a
 * locked personal meeting room): the host admits them all or removes them from the waiting room.
 * The requests go through LiveMeetingViewModel.
 */
public class KnockInMeetDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LiveMeetingViewModel viewModel = new ViewModelProvider(requireActivity(), ViewModelFactory.getDefaultInstance())
                .get(LiveMeetingViewModel.class);
        final List<SessionRoster> waiting = new ArrayList<>(viewModel.getPendingRosters());
        StringBuilder names = new StringBuilder();
        for (SessionRoster roster : waiting) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(roster.getDisplayName());
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.Waiting_Room)
                .setMessage(getString(R.string.Meet_knocking, names))
                .setPositiveButton(waiting.size() > 1 ? R.string.Admit_All : R.string.Meet_admit,
                        (dialog, which) -> viewModel.approveWaitingRoomUsers2(waiting))
                .setNegativeButton(R.string.Remove, (dialog, which) -> {
                    for (SessionRoster roster : waiting) {
                        viewModel.blockWaitingRoomUser2(roster);
                    }
                })
                .create();
    }
}
