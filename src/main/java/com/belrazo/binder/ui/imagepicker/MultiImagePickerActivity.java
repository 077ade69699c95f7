/*
 * Lets the user pick several images from a grid and returns them as the activity result. onCreate
 * wires the buttons and theme colors, then loadImages asks PermissionHelper for permission; only
 * when permission is granted does a CursorLoaderCallbacks start the loader. When the cursor
 * arrives, an ImageAdapter is built over it and set on the grid as its adapter and scroll
 * listener, and item clicks start being handled. Clicks toggle entries in the adapter's
 * selectedMap and refresh the original-size label; OK packs the selection and checkbox state into
 * an ImagePickerResult. onDestroy releases the adapter and closes the cursor held by the
 * callbacks.
 */
package com.belrazo.binder.ui.imagepicker;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import app.mvp.BaseActivity;
import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.ImageSizeUtils;
import com.belrazo.binder.ui.util.ReleaseUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.mepsdk.R;

import java.util.Locale;

public class MultiImagePickerActivity extends BaseActivity {

    private GridView gridView;
    private ImageAdapter adapter;
    private CursorLoaderCallbacks loaderCallbacks;
    private CheckBox originalSizeCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photos);
        mRootView = super.findViewById(R.id.MX_RootView);

        gridView = (GridView) findViewById(R.id.gridView);

        Button buttonOk = findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new OkClickListener());

        Button buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new CancelClickListener());
        buttonCancel.setTextColor(ThemeManager.getInstance().getTitleBarTextColor());

        findViewById(R.id.linearlayoutTitle)
                .setBackgroundColor(ThemeManager.getInstance().getTitleBarColor());

        originalSizeCheckBox = (CheckBox) super.findViewById(R.id.chk_original_size);

        loadImages();
    }

    /**
     * Until permission is granted and the loader delivers a cursor, loaderCallbacks and adapter
     * stay null; the OK listener, the item listener and onDestroy all check for that.
     */
    private void loadImages() {
        // Start loading the images once the permission for request code 20150 is granted
        mPermissionHelper.requestPermission(this, 20150,
                new PermissionHelper.Callback() {
                    @Override
                    public void onPermissionGranted(int requestCode) {
                        loaderCallbacks = new CursorLoaderCallbacks();
                        // initLoader reuses a loader already registered under the same id instead
                        // of starting a second one.
                        getSupportLoaderManager().initLoader(1, null, loaderCallbacks);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is released before the cursor is closed, and set to null so that any later
        // click returns early.
        ReleaseUtils.release(adapter);
        adapter = null;

        if (loaderCallbacks != null) {
            loaderCallbacks.closeCursor();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private final class OkClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // With nothing selected, OK does nothing and the screen stays open.
            if (adapter == null || !adapter.hasSelection()) return;

            ImagePickerResult result = new ImagePickerResult(new Intent());

            result.setSelectedImages(adapter.getSelectedImages());

            // The original-size flag is set only when the checkbox view was found; otherwise the
            // result keeps whatever default ImagePickerResult has.
            if (originalSizeCheckBox != null) {
                result.setOriginalSize(originalSizeCheckBox.isChecked());
            }

            setResult(RESULT_OK, result.toIntent());
            finish();
        }

    }

    private final class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }

    }

    private final class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (adapter == null) return;

            // selectedMap is keyed by grid position, so clicking position 4 twice adds it and then
            // removes it.
            if (adapter.selectedMap.containsKey(position)) {
                adapter.selectedMap.remove(position); //deselect
            } else {
                adapter.selectedMap.put(position, adapter.getItem(position));
            }

            // The label shows the total size of the selected images, except when nothing is
            // selected or the default language is "nl"; in those cases the plain ORIGINAL_SIZE
            // text is used.
            if (adapter.getSelectedImages().size() > 0 && !Locale.getDefault().getLanguage().equals("nl")) {
                originalSizeCheckBox.setText(AppResources.formatString(R.string.ORIGINAL_SIZE_x, ImageSizeUtils.formatTotalSize(MultiImagePickerActivity.this, adapter.getSelectedImages())));
            } else {
                originalSizeCheckBox.setText(AppResources.getString(R.string.ORIGINAL_SIZE));
            }

            // Makes the grid rebind its views after the selection change.
            adapter.notifyDataSetChanged();
        }
    }

    private final class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        private Cursor cursor;

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new ImageCursorLoader(getApplicationContext());
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A null cursor is ignored and the grid stays empty.
            if (data == null) return;
            // The cursor is kept so closeCursor can close it when the activity is destroyed.
            cursor = data;

            adapter = new ImageAdapter(MultiImagePickerActivity.this, data);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new ItemClickListener());
            gridView.setOnScrollListener(adapter);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

        /**
         * Closes the last cursor delivered to onLoadFinished, and does nothing if none arrived.
         */
        public void closeCursor() {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
