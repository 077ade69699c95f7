package com.belrazo.binder.ui.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import app.mvp.MxActivity;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

/**
 * The document scanner, started for a result by the add-file screens: the camera screen
 * (ScanDocFragment) captures pages into the shared DocScanViewModel; the pages screen shows them,
 * lets the user add or delete pages, and Save writes them as one PDF. The result is RESULT_OK with
 * the PDF's path in the "file_name" extra, or RESULT_CANCELED when the scanner is closed.
 */
public class DocScanActivity extends MxActivity implements DocScanViewModel.PdfListener, DocScanViewModel.PageListener {
    private static final String TAG = "DocScanActivity";
    private static final String CAMERA_TAG = "ScanDocFragment";

    private DocScanViewModel viewModel;
    private View pagesPanel;
    private ViewPager pagesPager;
    private TextView pagesCount;
    private ScanPagerAdapter pagesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_doc_scan);
        viewModel = new ViewModelProvider(this).get(DocScanViewModel.class);
        viewModel.setPdfListener(this);
        viewModel.setPageListener(this);

        pagesPanel = findViewById(R.id.scan_pages_panel);
        pagesPager = findViewById(R.id.scan_pages_pager);
        pagesCount = findViewById(R.id.scan_pages_count);
        pagesAdapter = new ScanPagerAdapter(this);
        pagesPager.setAdapter(pagesAdapter);
        pagesPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateCount();
            }
        });
        findViewById(R.id.scan_pages_add).setOnClickListener(v -> showCamera());
        findViewById(R.id.scan_pages_delete).setOnClickListener(v -> deleteCurrentPage());
        findViewById(R.id.scan_pages_save).setOnClickListener(v -> savePdf());

        if (savedInstanceState == null) {
            showCamera();
        } else if (findFragmentByTag(CAMERA_TAG) == null) {
            onPagesRequested();
        }
    }

    @Override
    protected void onDestroy() {
        if (viewModel != null) {
            viewModel.setPdfListener(null);
            viewModel.setPageListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void handleBackPressed() {
        // Back from the pages goes to the camera; back from the camera leaves without a document.
        if (pagesPanel.getVisibility() == View.VISIBLE) {
            showCamera();
        } else {
            viewModel.close();
        }
    }

    /**
     * A fresh camera screen each time, so its pages label reads the current page count.
     */
    private void showCamera() {
        pagesPanel.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_content_container, new ScanDocFragment(), CAMERA_TAG)
                .commitAllowingStateLoss();
    }

    /**
     * The camera screen asked to show the pages: the camera is released and the pages shown, the
     * last one first. With no page yet the camera stays.
     */
    @Override
    public void onPagesRequested() {
        if (viewModel.getPages().isEmpty()) {
            Log.d(TAG, "onPagesRequested: no page yet");
            return;
        }
        androidx.fragment.app.Fragment camera = findFragmentByTag(CAMERA_TAG);
        if (camera != null) {
            getSupportFragmentManager().beginTransaction().remove(camera).commitAllowingStateLoss();
        }
        pagesPanel.setVisibility(View.VISIBLE);
        refreshPages();
        pagesPager.setCurrentItem(pagesAdapter.getCount() - 1, false);
        updateCount();
    }

    private void refreshPages() {
        pagesAdapter.setPages(viewModel.getPages());
        pagesAdapter.notifyDataSetChanged();
    }

    private void updateCount() {
        int count = pagesAdapter.getCount();
        pagesCount.setText(getResources().getQuantityString(R.plurals.x_pages, count, count));
    }

    private void deleteCurrentPage() {
        if (pagesAdapter.getCount() == 0) {
            return;
        }
        viewModel.removePage(pagesAdapter.getPagePath(pagesPager.getCurrentItem()));
    }

    private void savePdf() {
        if (viewModel.getPages().isEmpty()) {
            return;
        }
        // The PDF is named after the title; the default one (Doc scan + date) is made on first read.
        viewModel.setTitle(viewModel.getTitle());
        viewModel.createPdf();
    }

    @Override
    public void onPdfCreated(String pdfPath) {
        Intent data = new Intent();
        data.putExtra("file_name", pdfPath);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onCanceled() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onPageAdded(String pagePath) {
        if (pagesPanel.getVisibility() == View.VISIBLE) {
            refreshPages();
            updateCount();
        }
    }

    @Override
    public void onPageCropped(String pagePath) {
        onPageAdded(pagePath);
    }

    @Override
    public void onPageRemoved(String pagePath) {
        if (viewModel.getPages().isEmpty()) {
            showCamera();
            return;
        }
        refreshPages();
        updateCount();
    }
}
