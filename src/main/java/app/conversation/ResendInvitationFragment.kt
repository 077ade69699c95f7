/*
 * Shows one conversation member's avatar, name, title and presenting badge, and lets the user
 * resend that member's invitation. onCreate reads two parcelled objects from the arguments,
 * turning one into the member and handing the other to a new ResendInvitationPresenter through
 * setData. onViewCreated binds the views, fills them from the member, then attaches itself to the
 * presenter, which starts loading the binder. A resend tap disables the button and passes the
 * member to presenter.onMemberChanged, and the presenter answers through showApproval on success
 * or showLeaveWarning on failure.
 */
package app.conversation

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.common.MeetUiUtil
import app.core2.ApplicationDelegate
import app.image.SnackbarUtils
import app.image.UserNames
import app.model.BoardUserGroup
import app.mvp.MxPresenterFragment
import parcel.ParcelHelper
import com.belrazo.binder.ui.vo.BinderMemberVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverLoader
import com.belrazo.mepsdk.widget.MXCoverView

class ResendInvitationFragment : MxPresenterFragment<MemberView>(), ActionView {
    private val tag = "MEP"

    private lateinit var mSnackbarHolder: View
    private lateinit var mToolbar: Toolbar
    private lateinit var mCoverView: MXCoverView
    private lateinit var mBadgeView: ImageView
    private lateinit var mNameView: TextView
    private lateinit var mTitleView: TextView
    private lateinit var mResendBtn: Button
    private lateinit var mCopyBtn: Button

    /**
     * Set in onCreate from the BinderMemberVO argument; while it is null, updateMemberViews and
     * onResendClicked do nothing.
     */
    private var member: BoardUserGroup? = null

    private fun updateMemberViews() {
        member?.let {
            mBadgeView.visibility =
                if (MeetUiUtil.isPresenting(it)) View.VISIBLE else View.GONE
            mNameView.text = UserNames.getContactName(it)
            // The signed-in user sees the localized "You" string; anyone else gets the display id
            // from MeetUiUtil.
            val title: String =
                if (it.isMyself2) ApplicationDelegate.getString2(R.string.You) else MeetUiUtil.getDisplayId(it)
            mTitleView.text = title
            CoverLoader.showUserAvatarFor(mCoverView, it, false)
        }
    }

    private fun onResendClicked(view: View) {
        // Once disabled, only showLeaveWarning turns it back on, so after a successful resend the
        // button stays off.
        mResendBtn.isEnabled = false
        member?.let {
            presenter.onMemberChanged(it)
        }
    }

    private fun onCopyClicked(view: View) {
        mCopyBtn.isEnabled = false
    }

    /**
     * The presenter calls this when either of its resend requests fails, which re-enables the
     * button so the user can retry.
     */
    override fun showLeaveWarning() {
        mResendBtn.isEnabled = true
    }

    /**
     * The presenter calls this when a resend request succeeds.
     */
    override fun showApproval() {
        SnackbarUtils.showText(
            mSnackbarHolder,
            ApplicationDelegate.getString2(R.string.Invitation_resent),
            0
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val userBinderArgs = arguments
        // On API 33 and later the typed getParcelable overload is used, and older versions use the
        // untyped one; with no arguments the parcel is null.
        val userBinderParcel: Parcelable? = if (userBinderArgs != null) {
            if (Build.VERSION.SDK_INT >= 33) {
                userBinderArgs.getParcelable("UserBinderVO", Parcelable::class.java)
            } else {
                userBinderArgs.getParcelable<Parcelable>("UserBinderVO")
            }
        } else {
            null
        }
        val userBinderVO = ParcelHelper.unwrap<UserBinderVO>(userBinderParcel)
        val memberArgs = arguments
        val memberParcel: Parcelable? = if (memberArgs != null) {
            if (Build.VERSION.SDK_INT >= 33) {
                memberArgs.getParcelable("BinderMemberVO", Parcelable::class.java)
            } else {
                memberArgs.getParcelable<Parcelable>("BinderMemberVO")
            }
        } else {
            null
        }
        // The member comes from the BinderMemberVO argument, converted to the model type that
        // updateMemberViews and the presenter take.
        member = ParcelHelper.unwrap<BinderMemberVO>(memberParcel).toBinderMember()
        // The presenter must get its data here, before onViewCreated calls attachView, because
        // attachView uses the interactor that setData creates.
        presenter = ResendInvitationPresenter()
        presenter.setData(userBinderVO.toUserBinder())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_resend_invitation,
            container, false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow is treated like a back press.
        if (item.itemId == android.R.id.home) {
            requireActivity().onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mSnackbarHolder = view.findViewById(R.id.root_layout)
        mToolbar = view.findViewById(R.id.toolbar)
        // The toolbar becomes the action bar only when the host is an AppCompatActivity; the up
        // arrow then reaches onOptionsItemSelected.
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).let {
                it.setSupportActionBar(mToolbar)
                it.supportActionBar?.apply {
                    setDisplayHomeAsUpEnabled(true)
                    setHasOptionsMenu(true)
                }
            }
        }
        mCoverView = view.findViewById(R.id.conversation_member_avatar)
        mBadgeView = view.findViewById(R.id.conversation_member_badge)
        mNameView = view.findViewById(R.id.conversation_member_name)
        mTitleView = view.findViewById(R.id.conversation_member_title)

        mResendBtn = view.findViewById(R.id.btn_resend_invitation)
        mResendBtn.setOnClickListener {
            onResendClicked(it)
        }
        mCopyBtn = view.findViewById(R.id.btn_copy_link)
        mCopyBtn.setOnClickListener {
            onCopyClicked(it)
        }
        // Views are filled before attaching, and attachView then starts loading the binder
        // content.
        updateMemberViews()
        presenter.attachView(this)
    }
}
