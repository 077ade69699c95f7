/*
 * Shows annotation tools as a list of switches, lets the user toggle them, and saves the selected
 * ones when Done is pressed. onCreate reads an optional bit mask from the arguments and builds the
 * presenter with its store. onViewCreated creates the adapter and then attaches the view, which
 * makes the presenter load the tools and call setListItems; the mask filter runs there before rows
 * are added. Tapping a row flips that tool's selected flag, and Done collects the selected tools
 * from the adapter, has the presenter persist them and finishes the activity.
 */
package annotation.tools;

import androidx.fragment.app.ListFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.common.BaseItemAdapter;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AnnotationToolsFragment extends ListFragment implements AnnotationToolsView {
    private View rootView;
    protected ToolAdapter adapter;
    private AnnotationToolsPresenter presenter;
    /**
     * -1 means no filtering and 0 hides every tool; any other value is tested per tool bit in
     * filterTools.
     */
    private int toolMask = -1;

    /**
     * Returns the input unchanged for null, empty or mask -1, and returns null for mask 0.
     * Otherwise it removes tools in place through the iterator, so the list must be modifiable;
     * the one from the store is an ArrayList. Example: mask 6 sets bits 1 and 2, so ids 0 and 1
     * stay, while id 2 tests bit 3 (value 8), gets 6 & 8 = 0 and is removed.
     */
    private List<AnnotationTool> filterTools(List<AnnotationTool> tools) {
        if (tools == null || tools.isEmpty() || this.toolMask == -1) {
            return tools;
        }
        if (this.toolMask == 0) {
            return null;
        }
        // a tool stays only if bit (toolId + 1) of the mask is set
        for (Iterator<AnnotationTool> iter = tools.iterator(); iter.hasNext(); ) {
            AnnotationTool tool = iter.next();
            int bit = 1;
            // The test does not use bit, so every pass gives the same answer: a tool either fails
            // on the first pass and is removed, or passes all eleven passes and stays.
            while (bit < 12) {
                if ((this.toolMask & 1 << (tool.getToolId() + 1)) == 0) {
                    iter.remove();
                    break;
                }
                bit++;
            }
        }
        return tools;
    }

    /**
     * Only tools whose switch is on reach the presenter, so a list with every switch off reaches
     * the store as an empty list. The activity is finished whether or not a presenter is present.
     */
    private void saveSelection() {
        List<AnnotationTool> selected = new ArrayList<>();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            AnnotationTool tool = adapter.getItem(i);
            if (tool != null && tool.isSelected()) {
                selected.add(tool);
            }
        }
        if (presenter != null) {
            presenter.saveSelection(selected);
        }
        UIDeviceHelper.finishActivity(getActivity());
    }

    private void onDoneClicked(View v) {
        saveSelection();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The tool object held by the adapter is changed directly. notifyDataSetChanged rebinds
        // the rows so the switch shows the new state, and saveSelection later reads these same
        // objects.
        if (adapter != null) {
            AnnotationTool tool = adapter.getItem(position);
            if (tool != null) {
                tool.setSelected(!tool.isSelected());
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here. When the key is absent the mask keeps -1 and every
        // tool is shown.
        Bundle args = getArguments();
        if (args.containsKey("extra_annotation_config")) {
            toolMask = args.getInt("extra_annotation_config", -1);
        }
        // The presenter gets its Context now, before any view exists; the list is filled only when
        // onViewCreated attaches the view.
        presenter = new AnnotationToolsPresenterImpl();
        presenter.setData(getContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The Done button lives in the menu item's action view, so its click listener is set on
        // that inner button rather than handled through onOptionsItemSelected.
        inflater.inflate(R.menu.menu_filled_button, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_item_btn);
        Button doneButton = (Button) menuItem.getActionView().findViewById(R.id.btn_menu);
        doneButton.setText(R.string.Done);
        doneButton.setOnClickListener(v -> onDoneClicked(v));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tools, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Android calls this after onDestroyView, which has already cleared the presenter's view;
        // here the presenter itself is dropped.
        if (presenter != null) {
            presenter.detachView();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // destroy clears the presenter's view reference, but the presenter lives on until
        // onDestroy, so a recreated view can attach to it again.
        if (presenter != null) {
            presenter.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_tools);
        FragmentActivity activity = getActivity();
        // The toolbar, the up button and the options menu with Done are set up only under an
        // AppCompatActivity. Under any other activity the list still loads but has no Done button.
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            setHasOptionsMenu(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AnnotationToolsFragment.this.getActivity() != null) {
                        AnnotationToolsFragment.this.getActivity().onBackPressed();
                    }
                }
            });
        }
        // The adapter must exist before attachView, because the presenter calls setListItems
        // synchronously and that method ignores the call while adapter is null.
        createAdapter();
        super.getListView().setAdapter(this.adapter);
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Overridable so a subclass can supply its own adapter; it must still assign the adapter
     * field.
     */
    protected void createAdapter() {
        adapter = new ToolAdapter(getActivity());
    }

    @Override
    public void setListItems(List<AnnotationTool> tools) {
        // Items are appended, not replaced. A mask of 0 makes filterTools return null, so nothing
        // is added.
        if (adapter != null) {
            tools = filterTools(tools);
            if (tools != null && !tools.isEmpty()) {
                adapter.addAll(tools);
            }
        }
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void ensureFloatView() {
        ProgressHudManager.showSpinner(getActivity());
    }

    @Override
    public void hideFloatingView() {
        ProgressHudManager.dismiss2();
    }

    /**
     * Each row view keeps a ToolViewHolder in its tag, set once in createView and read back in
     * bindView. Row ids are the tool ids.
     */
    private static class ToolAdapter extends BaseItemAdapter<AnnotationTool> {

        public ToolAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            ((ToolViewHolder) view.getTag()).bind(super.getItem(position));
        }

        @Override
        public long getItemId(int position) {
            return (long) super.getItem(position).getToolId();
        }

        @Override
        protected View createView(Context context, int position, ViewGroup parent, int resId) {
            View view = LayoutInflater.from(context).inflate(R.layout.row_app, null);
            view.setTag(new ToolViewHolder(view));
            return view;
        }

        private static class ToolViewHolder {
            public ImageView iconView;
            public SwitchCompat switchView;
            public TextView labelView;

            public ToolViewHolder(View view) {
                iconView = (ImageView) view.findViewById(R.id.icon);
                labelView = (TextView) view.findViewById(R.id.text);
                switchView = (SwitchCompat) view.findViewById(R.id.switch_app_state);
            }

            /**
             * Ids 0 to 10 each map to one icon and label. The switch state is set for every id
             * from the selected flag.
             */
            public void bind(AnnotationTool item) {
                switch (item.getToolId()) {
                    case 0:
                        iconView.setImageResource(R.drawable.annotation_pen);
                        labelView.setText(R.string.Pen);
                        break;
                    case 1:
                        iconView.setImageResource(R.drawable.annotation_text);
                        labelView.setText(R.string.Text);
                        break;
                    case 2:
                        iconView.setImageResource(R.drawable.annotation_rect);
                        labelView.setText(R.string.Rectangle);
                        break;
                    case 3:
                        iconView.setImageResource(R.drawable.annotation_arrow);
                        labelView.setText(R.string.Arrow);
                        break;
                    case 4:
                        iconView.setImageResource(R.drawable.annotation_eraser);
                        labelView.setText(R.string.Eraser);
                        break;
                    case 5:
                        iconView.setImageResource(R.drawable.annotation_highlight);
                        labelView.setText(R.string.Highlight_Pen);
                        break;
                    case 6:
                        iconView.setImageResource(R.drawable.annotation_text_speech_bubble);
                        labelView.setText(R.string.Speech_Bubbles);
                        break;
                    case 7:
                        iconView.setImageResource(R.drawable.annotation_image);
                        labelView.setText(R.string.Image);
                        break;
                    case 8:
                        iconView.setImageResource(R.drawable.annotation_oval);
                        labelView.setText(R.string.Oval);
                        break;
                    case 9:
                        iconView.setImageResource(R.drawable.annotation_line);
                        labelView.setText(R.string.Line);
                        break;
                    case 10:
                        iconView.setImageResource(R.drawable.annotation_selecttool);
                        labelView.setText(R.string.Select_Tool);
                        break;
                    default:
                        iconView.setImageResource(0);
                        labelView.setText(0);
                        break;
                }
                switchView.setChecked(item.isSelected());
            }
        }
    }
}
