/*
 * Displays a local PDF file in a PDFView under a toolbar that shows the file name and steps back
 * on navigation. The path, title and password come from the "PDFPath", "PDFName" and "PDFPwd"
 * arguments; with no arguments or an empty path nothing is loaded. A failure opening the document
 * shows as a long toast, while errors on single pages are only printed.
 */
package app.core2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.mvp.MxFragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.belrazo.mepsdk.R;

import java.io.File;

public class PdfPreviewFragment extends MxFragment {
	private PDFView pdfView;


	/**
	 * Each argument getter returns null when the fragment has no arguments.
	 */
	private String getPdfPath(){
		if (super.getArguments() == null){
			return null;
		}
		return super.getArguments().getString("PDFPath");
	}

	private String getPdfName(){
		if (super.getArguments() == null){
			return null;
		}
		return super.getArguments().getString("PDFName");
	}

	private String getPdfPassword(){
		if (super.getArguments() == null){
			return null;
		}
		return super.getArguments().getString("PDFPwd");
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
	 @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_pdf_view, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Toolbar toolbar = view.findViewById(R.id.toolbar_pdf_view);
		// A missing "PDFName" argument passes null as the title.
		toolbar.setTitle(getPdfName());
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getHostActivity() != null){
					getHostActivity().getOnBackPressedDispatcher().onBackPressed();
				}
			}
		});

		pdfView = view.findViewById(R.id.pdf_view);

		String filePath = getPdfPath();
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			// The password may be null when "PDFPwd" is absent; annotation rendering is switched
			// on.
			pdfView.fromFile(file)
					.password(getPdfPassword())
					.enableAnnotationRendering(true)
					.onError(
							new OnErrorListener() {
								@Override
								public void onError(Throwable ex) {
									ex.printStackTrace();
									// The error can arrive after the fragment has detached, when
									// getContext is null and no toast is shown.
									if (getContext() != null) {
										// Falls back to toString for exceptions that carry no
										// message, so the toast is never blank.
										String msg = ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString();
										Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
									}
								}
							})
					.onPageError(
							new OnPageErrorListener() {
								@Override
								public void onPageError(int page, Throwable ex) {
									// Page errors are printed only and show the user nothing.
									ex.printStackTrace();
								}
							})
					.load();
		}
	}
}
