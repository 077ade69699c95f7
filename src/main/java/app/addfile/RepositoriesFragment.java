/*
 * Lets the user switch each add-file entry on or off and saves the choice. The entries arrive in
 * the "available-entries" argument as text made by encodeEntries, are decoded in onCreate into the
 * presenter, and reach the list through attachView and setListItems once the view exists. Tapping
 * a row only flips its visibility in memory; Done writes all rows through the presenter and
 * finishes the activity, while back navigation leaves them unsaved.
 */
package app.addfile;

import app.core2.ApplicationDelegate;

import app.mvp.MxDialogFragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.BaseItemAdapter;
import com.belrazo.binder.ui.util.UIDeviceHelper;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.image.ImePadding;

import app.feed.model.SortKey;

import static app.addfile.AddFileHelper.MenuIcons.getIcon;
import static app.addfile.AddFileHelper.MenuIcons.getLabel;
import static app.addfile.AddFileHelper.isRestricted;

public class RepositoriesFragment extends MxDialogFragment implements RepositoriesView, OnClickListener {
    private RepositoriesPresenter presenter;
    private AppAdapter adapter;
    
    /**
     * Writes each entry as id=visible, joined by semicolons with none after the last one; for ids
     * 10 (visible) and 20 (hidden) the result is "10=true;20=false". The capacity of eight
     * characters per entry is only an initial size.
     */
    public static String encodeEntries(@NonNull List<SortKey> entries) {
        int total = entries.size();
        StringBuilder sb = new StringBuilder(total * 8);
        int i = 0;
        for (SortKey wrapper : entries) {
            sb.append(wrapper.getRangeCode());
            sb.append("=");
            sb.append(wrapper.isVisible());
            if (++i != total) {
                sb.append(";");
            }
        }
        return sb.toString();
    }
    
    private void navigateBack(View ignored) {
        // Leaves without calling saveSelection, so toggles made on this screen are dropped.
        requireActivity().onBackPressed();
    }

    private void onDoneClicked(View ignored) {
        saveSelection();
    }

    private void saveSelection() {
        List<SortKey> entries = new ArrayList<>();
        // Takes the rows in adapter order, after the sort applied by refresh, and skips null
        // items.
        for (int i = 0, n = adapter.getCount(); i < n; i++) {
            SortKey item = adapter.getItem(i);
            if (item != null) {
                entries.add(item);
            }
        }
        if (presenter != null) {
            presenter.saveEntries(entries);
        }
        // Finishes the host activity whether or not a presenter was there to save.
        UIDeviceHelper.finishActivity(getActivity());
    }

    @NonNull
    private static List<SortKey> decodeEntries(String data) {
        // Reverses encodeEntries; a piece that does not split into exactly two parts is skipped,
        // and a non-numeric id makes Integer.parseInt throw NumberFormatException.
        String[] entities = data.split(";");
        List<SortKey> entries = new ArrayList<>(entities.length);
        for (String entity : entities) {
            String[] items = entity.split("=");
            if (items.length == 2) {
                int id = Integer.parseInt(items[0]);
                // Boolean.valueOf yields true only for "true" in any letter case, so any other
                // text decodes as hidden.
                SortKey wrapper = new SortKey(id, Boolean.valueOf(items[1]));
                // Follows the same rule as FileImportPresenterImpl: ids for which isRestricted is
                // false are marked disabled, which selects the other row layout.
                if (!isRestricted(id)) {
                    wrapper.setEnabled(false);
                }
                entries.add(wrapper);
            }
        }
        return entries;
    }

    public void onItemClick(ListView l, View v, int position, long id) {
        if (adapter != null) {
            SortKey item = adapter.getItem(position);
            if (item != null) {
                // Changes the item in place; the change is kept only if Done is pressed later.
                item.setVisible(!item.isVisible());
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = super.getArguments();
        String entries = bundle.getString("available-entries");
        // An empty or missing argument gives the presenter an empty list, so decodeEntries never
        // sees empty text.
        presenter = new RepositoriesPresenterImpl(ApplicationDelegate.getContext(), TextUtils.isEmpty(entries) ? new ArrayList<>(0) : decodeEntries(entries));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_repositories, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            // Paired with destroy in onDestroyView, which runs first and clears the presenter's
            // view reference.
            presenter.detachView();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImePadding.padTopForIme(view.findViewById(R.id.app_bar_layout));
        ImePadding.padBottomForIme(rootView);
        MaterialToolbar toolbar = view.findViewById(R.id.toolbar_repositories);
        toolbar.setNavigationOnClickListener(this::navigateBack);
        MenuItem item = toolbar.getMenu().findItem(R.id.menu_item_btn);
        Button button = item.getActionView().findViewById(R.id.btn_menu);
        button.setText(R.string.Done);
        button.setOnClickListener(this::onDoneClicked);
        adapter = new AppAdapter(getActivity());
        ListView listView = view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        // Delegates to onItemClick so tapping anywhere on a row toggles it.
        listView.setOnItemClickListener((parent, v, position, id) -> onItemClick(listView, v, position, id));

        if (presenter != null) {
            // Attaching makes the presenter push its entries into setListItems immediately, so the
            // adapter must already exist here.
            presenter.attachView((RepositoriesView) this);
        }

    }

    @Override
    public void setListItems(List<SortKey> items) {
        // A null or empty list is ignored; otherwise items are appended and the whole adapter is
        // re-sorted.
        if (items != null && !items.isEmpty()) {
            adapter.addAll(items);
            adapter.refresh();
        }

    }

    private static class AppAdapter extends BaseItemAdapter<SortKey> {
        /**
         * Moves entries with range code 40 in front of all others; every other pair compares as
         * equal.
         */
        private Comparator<SortKey> comparator = AppAdapter::compareApps;

        @Override
        public long getItemId(int position) {
            SortKey item = getItem(position);
            return (long) item.getRangeCode();
        }

        @Override
        public int getItemViewType(int position) {
            SortKey wrapper = getItem(position);
            // Enabled entries use view type 0 and disabled ones type 1; getViewTypeCount must stay
            // at 2 to match.
            return wrapper.isEnabled() ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        AppAdapter(Context context) {
            super(context);
        }

        @Override
        protected View createView(Context context, int position, ViewGroup parent, int layout) {
            View rootView;
            if (this.getItemViewType(position) == 0) {
                // Each view type has its own layout, so rows are recycled only among rows of the
                // same type.
                rootView = LayoutInflater.from(context).inflate(R.layout.row_app, (ViewGroup) null);
            } else {
                rootView = LayoutInflater.from(context).inflate(R.layout.row_app_no_colorfilter, (ViewGroup) null);
            }

            // bindView casts this tag back, so every row view must come from createView.
            rootView.setTag(new AppViewHolder(rootView));
            return rootView;
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            AppViewHolder holder = (AppViewHolder) view.getTag();
            SortKey item = super.getItem(position);
            holder.bind(item);
        }

        private static int compareApps(SortKey wrapper1, SortKey wrapper2) {
            int r1 = wrapper1.getRangeCode();
            int r2 = wrapper2.getRangeCode();
            return r1 == 40 ? -1 : (r2 == 40 ? 1 : 0);
        }

        void refresh() {
            super.sort(this.comparator);
        }

        private static class AppViewHolder {
            final ImageView icon;
            final TextView label;
            final SwitchCompat stateSwitch;

            AppViewHolder(View rootView) {
                this.icon = rootView.findViewById(R.id.icon);
                this.label = rootView.findViewById(R.id.text);
                this.stateSwitch = rootView.findViewById(R.id.switch_app_state);
            }

            void bind(SortKey item) {
                // Icon and label are looked up from the range code through MenuIcons; the switch
                // only shows the visibility, taps being handled by the list.
                int id = item.getRangeCode();
                this.icon.setImageResource(getIcon(id));
                this.label.setText(ApplicationDelegate.getString2(getLabel(id)));
                this.stateSwitch.setChecked(item.isVisible());
            }
        }
    }
}
