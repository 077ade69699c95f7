/*
 * Shows the profile of a team passed in the launch intent. Each of the three createIntent variants
 * copies the UserTeam into a UserTeamVO under "UserTeamVO" and stores the
 * key_can_open_client_profile flag. createIntentWithBinder also adds a BinderObjectVO copy of the
 * board, and createIntentFromMeet sets key_open_client_profile_from_meet. onCreate passes all
 * these extras unchanged to either a client-group profile fragment or a team profile fragment.
 * handleBackPressed finishes the activity once only that first fragment remains.
 */
package com.belrazo.mepsdk.contact;

import app.mvp.MxActivity;

import parcel.ParcelUtils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;

import contacts.TeamProfileFragment;

import app.model.UserTeam;
import app.model.Board;

import app.cyneza.ClientGroupProfileFragment;

public class TeamProfileDetailsActivity extends MxActivity {
	/**
	 * Tag for the fragment added in onCreate, whichever of the two fragment types is chosen.
	 */
	private static final String fragmentTag = TeamProfileFragment.class.getSimpleName();

	public static Intent createIntentWithBinder(Context context, UserTeam userTeam, Board board, boolean canOpenClientProfile) {
		Intent intent = new Intent(context, TeamProfileDetailsActivity.class);
		// Starting from an Application context needs a new task, since that context has none of
		// its own.
		if(context instanceof Application){
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		Bundle bundle = new Bundle();
		final UserTeamVO userTeamVO = new UserTeamVO();
		userTeamVO.copyFrom(userTeam);
		bundle.putParcelable("UserTeamVO", ParcelUtils.wrap(userTeamVO));
		final BinderObjectVO binderObjectVO = new BinderObjectVO();
		binderObjectVO.copyFrom(board);
		// The board travels next to the team under "BinderObjectVO", wrapped the same way as the
		// team.
		bundle.putParcelable("BinderObjectVO", ParcelUtils.wrap(binderObjectVO));
		bundle.putBoolean("key_can_open_client_profile", canOpenClientProfile);
		intent.putExtras(bundle);
		return intent;
	}

	public static Intent createIntent(Context context, UserTeam userTeam, boolean canOpenClientProfile) {
		Intent intent = new Intent(context, TeamProfileDetailsActivity.class);
		if(context instanceof Application){
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		Bundle bundle = new Bundle();
		final UserTeamVO userTeamVO = new UserTeamVO();
		userTeamVO.copyFrom(userTeam);
		bundle.putParcelable("UserTeamVO", ParcelUtils.wrap(userTeamVO));
		bundle.putBoolean("key_can_open_client_profile", canOpenClientProfile);
		intent.putExtras(bundle);
		return intent;
	}

	public static Intent createIntentFromMeet(Context context, UserTeam userTeam, boolean canOpenClientProfile) {
		Intent intent = new Intent(context, TeamProfileDetailsActivity.class);
		if(context instanceof Application){
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		Bundle bundle = new Bundle();
		final UserTeamVO userTeamVO = new UserTeamVO();
		userTeamVO.copyFrom(userTeam);
		bundle.putParcelable("UserTeamVO", ParcelUtils.wrap(userTeamVO));
		bundle.putBoolean("key_can_open_client_profile", canOpenClientProfile);
		// Only this variant sets the flag; the other two leave it out of the extras.
		bundle.putBoolean("key_open_client_profile_from_meet", true);
		intent.putExtras(bundle);

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.mep_activity_team_profile_detail);
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.layout_fragment);
		// Skipped when the fragment manager restored the fragment after recreation, so only one
		// profile sits in the container.
		if (fragment == null) {
			final UserTeamVO userTeamVO = ParcelUtils.unwrap(getIntent().getParcelableExtra("UserTeamVO"));
			// group type 20: client group
			if(userTeamVO != null
					&& userTeamVO.toUserTeam().getGroupType() == 20) {
				fragment = new ClientGroupProfileFragment();
			} else {
				fragment = new TeamProfileFragment();
			}
			// All launch extras are forwarded, so the fragment finds the team, the optional board
			// and the flags under the keys the createIntent methods wrote.
			fragment.setArguments(getIntent().getExtras());
			fm.beginTransaction()
					.add(R.id.layout_fragment, fragment, fragmentTag)
					.addToBackStack(null)
					.commit();
		}

	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	@Override
	protected void handleBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// With only the first profile on the back stack, popping would leave an empty container,
		// so the activity finishes.
		if( fm.getBackStackEntryCount() <= 1) {
			finish();
		} else {
			fm.popBackStack();
		}
	}
}
