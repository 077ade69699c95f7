/*
 * Drives the meeting-type row inside a given root view. When more than one service type is
 * enabled, the row becomes a clickable selector whose enabled state follows the constructor flag.
 * A click opens a dialog listing the types the group offers; picking one closes the dialog, stores
 * it as meetingType, tells the listener, relabels the row and records it as the session service
 * type. With one or no enabled type, the selector is hidden and a static label shows the single
 * type's name. typeText shows the name of meetingType after init and after each pick.
 */
package app.call.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.collab.MepCoreManager
import app.meet3.SingleChoiceAdapter as MeetTypeAdapter
import com.belrazo.mepsdk.R
import dialog.AlertDialogBuilder
import meetings.MeetOptionsMapper

class MeetTypeSelector(
    private val context: Context,
    private val rootView: View,
    private var meetingType: String,
    private var enabled: Boolean,
    private var listener: MeetTypeListener?
) {

    private lateinit var selectItemLayout : View
    private lateinit var typeText: TextView
    private lateinit var typeName: TextView
    private var adapter: MeetTypeAdapter? = null

    init {
        val meetTypeLayout = rootView.findViewById<View>(R.id.layout_meet_type)
        typeText = rootView.findViewById(R.id.tv_meet_type)
        typeName = rootView.findViewById(R.id.tv_type_name)
        selectItemLayout = rootView.findViewById(R.id.rl_meet_type_select_item)

        if (MeetOptionsMapper.getEnabledServiceTypes().size > 1) {
            val typeIcon = rootView.findViewById<AppCompatImageView>(R.id.iv_meet_type)
            val typeTips = rootView.findViewById<TextView>(R.id.meet_type_text)
            meetTypeLayout.isEnabled = enabled
            typeIcon.isEnabled = enabled
            typeTips.isEnabled = enabled
            typeText.isEnabled = enabled
            selectItemLayout.isEnabled = enabled

            selectItemLayout.visibility = View.VISIBLE
            typeName.visibility = View.GONE

            selectItemLayout.setOnClickListener {
                showTypeDialog()
            }
        } else {
            selectItemLayout.visibility = View.GONE
            typeName.visibility = View.VISIBLE
            val typeList = MeetOptionsMapper.getEnabledServiceTypes()
            if (typeList.isNotEmpty()) {
                // Only the first entry is used here; a null entry becomes an empty string, which
                // getTypeName maps to an empty label.
                val type = typeList[0].orEmpty()
                val displayName = getTypeName(type)
                typeName.text = displayName
            }
        }

        updateTypeText()
    }

    /**
     * Maps a service key to its display string; any unrecognised key, including an empty one,
     * yields an empty string.
     */
    private fun getTypeName(type: String): String {
        return when (type) {
            "SERVICE_MSTEAM" -> context.getString(R.string.MS_Team_Meeting)
            "SERVICE_ZOOM" -> context.getString(R.string.Zoom_Meeting)
            "SERVICE_OFFLINE" -> context.getString(R.string.Offline_Meeting)
            "SERVICE_DEFAULT" -> context.getString(R.string.Moxo_Meeting)
            else -> {
                context.getString(R.string.Moxo_Meeting)
                ""
            }
        }
    }

    private fun updateTypeText() {
        typeText.text = getTypeName(meetingType)
    }

    fun showTypeDialog() {
        val groupObject = MepCoreManager.getInstance().groupManager.groupObject

        val typeList = mutableListOf<String>()
        val displayNames = mutableListOf<String>()
        val iconResIds = mutableListOf<Int>()

        // The three lists grow together, so one index selects a key, its name and its icon; the
        // order is default, Zoom, MS Team, then offline.
        if (groupObject.isDefaultService) {
            typeList.add("SERVICE_DEFAULT")
            iconResIds.add(R.drawable.ic_moxo_meeting)
            displayNames.add(context.getString(R.string.Moxo_Meeting))
        }

        if (groupObject.isZoomService) {
            typeList.add("SERVICE_ZOOM")
            iconResIds.add(R.drawable.ic_zoom_meeting)
            displayNames.add(context.getString(R.string.Zoom_Meeting))
        }

        if (groupObject.isMsTeamService) {
            typeList.add("SERVICE_MSTEAM")
            iconResIds.add(R.drawable.ic_ms_team_meeting)
            displayNames.add(context.getString(R.string.MS_Team_Meeting))
        }

        if (groupObject.isOfflineService) {
            typeList.add("SERVICE_OFFLINE")
            iconResIds.add(R.drawable.ic_offline_meeting)
            displayNames.add(context.getString(R.string.Offline_Meeting))
        }

        // This is -1 when the current type is not offered. For a group with default and Zoom
        // service and meetingType SERVICE_ZOOM, the lists hold two entries and this is 1.
        val checkedItem = typeList.indexOf(meetingType)

        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_with_recycler_view, null)

        val recyclerView = contentView.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Adds 8 dp of padding above and below, converted to pixels.
        recyclerView.setPadding(0, 8f.dpToPx().toInt(), 0, 8f.dpToPx().toInt() )

        // The adapter is made once; each opening refreshes its list, selection and icons from
        // this typeList.
        if (adapter == null) {
            adapter = MeetTypeAdapter()
        }
        adapter!!.apply {
            setItems(displayNames)
            setSelectedPosition(checkedItem)
            setBindListener { pos, view ->
                val tv = view.findViewById<TextView>(R.id.tv_content)
                val icon = iconResIds[pos]
                tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
                // compoundDrawablePadding takes pixels, so this is 16 px at any density.
                tv.compoundDrawablePadding = 16
            }
        }

        val currentDialog = AlertDialogBuilder(context)
            .setView(contentView)
            .show()

        // Set after the dialog exists because it dismisses that dialog, and set again on every
        // opening so it uses this opening's typeList and dialog.
        adapter!!.setSelectionListener {
            currentDialog.dismiss()
            meetingType = typeList[adapter!!.getSelectedPosition()]
            listener?.onMeetingTypeChanged(meetingType)
            updateTypeText()
            MeetOptionsMapper.setSessionServiceType(meetingType)
        }
        recyclerView.adapter = adapter
    }


    /**
     * Receives the chosen service key each time a type is picked in the dialog.
     */
    interface MeetTypeListener{
        fun onMeetingTypeChanged(meetingType: String)
    }

}
