/*
 * Shows a read-only list of the key/value pairs that a workflow step sends as a custom request
 * body. onCreate sets up the toolbar, unwraps a WorkflowStepVO from the intent extras into mStep,
 * parses the step's awaitIntegrations JSON into pairs and hands them to PropertyAdapter. Each
 * PropertyViewHolder binds one pair and reads mStep from the enclosing activity, so mStep has to
 * be set before the adapter is attached. Rows named workspace_id or action_id show either a
 * variable span, when the base object is a mock, or a plain ID; every other row renders its value
 * through DdrUtil variable spans.
 */
package com.belrazo.binder.ui.action

import parcel.ParcelUtils
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binder.MyProfileInteractorImpl
import app.binder.Variables
import com.google.gson.JsonParser
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.R
import app.model.Transaction
import app.model.Workflow
import app.model.WorkflowStep
import theme.ThemeColors
import app.ui.util.DdrUtil

class AwaitPropertiesActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the adapter is created, and read again by the holders on every
     * bind.
     */
    private lateinit var mStep: WorkflowStep

    // Key/value pairs of custom_request_body in the first action's data; empty when missing or malformed
    private fun parseRequestBody(step: WorkflowStep): List<Pair<String, String>> {
        return try {
            // Walks the JSON as first array element, then its actions array's first element, then
            // data.custom_request_body, where each entry must be an object with string key and
            // value. Any missing element or wrong type throws, and the catch then empties the
            // whole list, so one bad entry hides every row.
            JsonParser.parseString(step.awaitIntegrations).asJsonArray[0].asJsonObject.getAsJsonArray("actions")[0].asJsonObject
                .getAsJsonObject("data").getAsJsonArray("custom_request_body").map {
                    val jo = it.asJsonObject
                    Pair(jo.get("key").asString, jo.get("value").asString)
                }
        } catch (e: Exception) {
            ArrayList()
        }
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_await_properties)

        // Toolbar
        val toolbar = findViewById<Toolbar>(R.id.topAppBar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(true)
            setTitle(getString(R.string.Properties))
        }
        // The navigation icon simply closes this screen.
        toolbar.setNavigationOnClickListener { view: View -> this.onBackClicked(view) }

        // Expects the caller to put a parcelled WorkflowStepVO under the "WorkflowStepVO" extra.
        val stepVO = ParcelUtils.unwrap(intent.extras?.getParcelable("WorkflowStepVO")) as WorkflowStepVO
        mStep = stepVO.toWorkflowStep()

        // RecyclerView setup
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // Parsing runs only after mStep is assigned, because it reads mStep.awaitIntegrations.
        val properties = parseRequestBody(mStep)
        recyclerView.adapter = PropertyAdapter(properties)
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // The divider colour is resolved from a theme attribute against the recycler view's
        // context.
        val dividerDrawable = ColorDrawable(
            ThemeColors.getColor(recyclerView, R.attr.colorOutlineVariant)
        )
        dividerItemDecoration.setDrawable(dividerDrawable)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    // Adapter
    inner class PropertyAdapter(private val dataList: List<Pair<String, String>>) :
        RecyclerView.Adapter<PropertyViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PropertyViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_await_property, parent, false)
            return PropertyViewHolder(view)
        }

        override fun onBindViewHolder(holder: PropertyViewHolder, position: Int) {
            holder.bind(dataList[position])
        }

        override fun getItemCount(): Int = dataList.size
    }

    // ViewHolder
    inner class PropertyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.tv_prop_name)
        private val valueView: TextView = itemView.findViewById(R.id.tv_prop_value)

        /**
         * Passes the row's key, not its value, as the span content, and resolves it through the
         * supplied variables map rather than the workflow's own variables.
         */
        private fun showPropertyPicker(
            item: Pair<String, String>,
            flow: Workflow,
            activity: AwaitPropertiesActivity,
            holder: PropertyViewHolder,
            variables: HashMap<String, Variables>
        ) {
            val content = item.first
            DdrUtil.applyVariableSpansWithMap(
                content,
                MyProfileInteractorImpl.getInstance().permissions.canViewDdr(),
                flow,
                mStep,
                ThemeColors.getColor(holder.valueView, R.attr.colorSurfaceContainerLow),
                ThemeColors.getColor(holder.valueView, R.attr.colorOnSurface),
                ThemeColors.getColor(holder.valueView, R.attr.colorError),
                true,
                holder.valueView,
                holder.valueView.measuredWidth,
                ThemeColors.getColor(holder.valueView, R.attr.colorOutlineVariant),
                activity.resources.getDimension(R.dimen.dimen_28),
                variables,
            )
        }

        /**
         * Renders the value text with variable spans sized to valueView.measuredWidth, which only
         * holds a real width after layout, hence the posted calls in bind.
         */
        private fun showPropertyValue(
            content: String,
            flow: Workflow,
            activity: AwaitPropertiesActivity,
            holder: PropertyViewHolder
        ) {
            DdrUtil.applyVariableSpans(
                content,
                MyProfileInteractorImpl.getInstance().permissions.canViewDdr(),
                flow,
                mStep,
                ThemeColors.getColor(
                    holder.valueView,
                    R.attr.colorSurfaceContainerLow
                ),
                ThemeColors.getColor(holder.valueView, R.attr.colorOnSurface),
                ThemeColors.getColor(holder.valueView, R.attr.colorError),
                isCompose = true,
                texEditor = holder.valueView,
                holder.valueView.measuredWidth,
                ThemeColors.getColor(holder.valueView, R.attr.colorOutlineVariant),
                activity.resources.getDimension(R.dimen.dimen_28),
                true
            )
        }

        fun bind(item: Pair<String, String>) {
            nameView.text = item.first
            // An empty value shows "-", so ("limit", "") displays "-"; this value is used only by
            // the else branch below.
            val content = item.second.ifEmpty { "-" }

            val wfId = mStep.objectId
            val workflow = mStep.workflow
            // A Workflow is rebuilt from the step's objectId and workflow for DdrUtil to resolve
            // variables against.
            val flow = Workflow(wfId, workflow)

            // workspace_id and action_id: variable span for mock objects, otherwise the actual ID
            if (item.first.equals("workspace_id") || item.first.equals("action_id")) {
                // Only an explicit isMock of true takes this branch; a null baseObject falls
                // through to the plain ID branch.
                if (mStep.baseObject?.isMock == true) {
                    // The map is keyed by the row name, so "action_id" maps to a string variable
                    // labelled ID with source "Wait Action".
                    val map: HashMap<String, Variables> = HashMap()
                    map[item.first] = Variables(
                        name = item.first,
                        label = "ID",
                        type = "string",
                        source_name = if (item.first.equals("workspace_id")) "Workspace" else "Wait Action"
                    )

                    // Posting defers the span rendering until the value view has been laid out and
                    // measured.
                    valueView.post {
                        showPropertyPicker(item, flow, this@AwaitPropertiesActivity, this, map)
                    }
                } else {
                    // This shadows the outer content, so the raw JSON value is never shown for
                    // these two keys.
                    var content: String?
                    if (item.first.equals("workspace_id")) {
                        // The workspace row shows the step's own objectId.
                        content = mStep.objectId
                    } else {
                        // Non-mock action rows show the transaction sequence number; a baseObject
                        // that is null or not a Transaction leaves the value cell empty.
                        content = (mStep.baseObject as? Transaction)?.sequence?.toString()
                    }

                    // A null content leaves the value cell empty.
                    valueView.text = content
                }
            } else {
                // Deferred for the same reason as the mock branch, so that measuredWidth is set
                // when showPropertyValue runs.
                valueView.post {
                    showPropertyValue(content, flow, this@AwaitPropertiesActivity, this)
                }
            }
        }
    }
}
