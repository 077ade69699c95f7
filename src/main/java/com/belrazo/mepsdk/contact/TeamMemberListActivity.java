/*
 * Shows the member list of a team passed in the launch intent. createIntent copies the UserTeam
 * into a UserTeamVO and stores it with key_can_open_client_profile set to false. onCreate reads
 * the team back and picks either a client-group member fragment or the generic team member
 * fragment. That first fragment goes onto the back stack, so handleBackPressed finishes the
 * activity rather than leaving an empty container.
 */
package com.belrazo.mepsdk.contact;

import app.cyneza.ClientGroupMemberFragment;
import app.cyneza.ClientGroupProfileViewModel;

import app.mvp.MxActivity;

import parcel.ParcelUtils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;

import contacts.TeamMemberListFragment;

import app.model.UserTeam;

public class TeamMemberListActivity extends MxActivity {
	private static final String TAG = "TeamMemberListActivity";

	public static Intent createIntent(Context context, UserTeam userTeam) {
		Intent intent = new Intent(context, TeamMemberListActivity.class);
		if(context instanceof Application){
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		Bundle bundle = new Bundle();
		final UserTeamVO vo = new UserTeamVO();
		vo.copyFrom(userTeam);
		// Wrapped with ParcelUtils under the key that onCreate later reads with getParcelableExtra
		// and ParcelUtils.unwrap.
		bundle.putParcelable("UserTeamVO", ParcelUtils.wrap(vo));
		bundle.putBoolean("key_can_open_client_profile", false);
		intent.putExtras(bundle);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.mep_activity_team_profile_detail);
		setTitle("");
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.layout_fragment);
		// Runs only on first creation, because after recreation the restored fragment already sits
		// in the container.
		if (fragment == null) {
			Bundle bundle = getIntent().getExtras();
			final UserTeamVO userTeamVO = ParcelUtils.unwrap(getIntent().getParcelableExtra("UserTeamVO"));
			// group type 20: client group
			if(userTeamVO != null && userTeamVO.toUserTeam().getGroupType() == 20) {
				fragment = new ClientGroupMemberFragment();
				// The view model is scoped to this activity through ViewModelProvider(this), so
				// the members start loading here before the fragment is attached. Any caller using
				// this activity's provider gets this same instance, with the restricted flag
				// already set.
				ClientGroupProfileViewModel clientGroupProfileViewModel = new ViewModelProvider(this).get(ClientGroupProfileViewModel.class);
				clientGroupProfileViewModel.setRestrictedFlag(true);
				clientGroupProfileViewModel.loadMembers(userTeamVO.toUserTeam());
			} else {
				fragment = new TeamMemberListFragment();
				// The generic list receives the intent extras with the manager view and
				// user-profile opening both turned off.
				bundle.putBoolean("arg_is_show_manager_view", false);
				bundle.putBoolean("arg_can_open_user_profile", false);
				fragment.setArguments(bundle);
			}
			fragment.setArguments(bundle);
			// Added to the back stack, so the entry count is 1 once the list is showing.
			fm.beginTransaction()
					.add(R.id.layout_fragment, fragment, TAG)
					.addToBackStack(null)
					.commit();
		}
	}

	@Override
	protected void handleBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// With one entry left, popping would leave an empty container, so the activity finishes
		// instead. Deeper fragments are popped one at a time.
		if( fm.getBackStackEntryCount() <= 1) {
			finish();
		} else {
			fm.popBackStack();
		}
	}
}
