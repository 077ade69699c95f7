/*
 * Shows a preview page in a WebView under a toolbar whose navigation button steps back, taking its
 * content from the fragment arguments. Text under "bbcode" is loaded directly as HTML; only when
 * it is missing or empty is the "img_url" address loaded instead, and with neither the view stays
 * blank.
 */
package app.core2;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.nio.charset.StandardCharsets;

import app.image.WebViewUtils;
import app.mvp.MxFragment;

import com.belrazo.binder.ui.webnote.MXWebView;
import com.belrazo.mepsdk.R;

public class BbcodePreviewFragment extends MxFragment {
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_bbcode_preview, container, false);
		return rootView;
	}
	private WebView webView;
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Toolbar toolbar = view.findViewById(R.id.toolbar_bbcode_preview);
		// Back is forwarded to the host activity's dispatcher; the null check covers a click that
		// arrives after the fragment has left its activity.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getHostActivity() != null) {
					getHostActivity().getOnBackPressedDispatcher().onBackPressed();
				}
			}
		});
		webView = (MXWebView) view.findViewById(R.id.webView);
		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);

		String bbcode = getBbcode();
		if(!TextUtils.isEmpty(bbcode)) {
			// Sending the UTF-8 bytes as Base64 keeps characters such as '#' and '%' in the markup
			// from being read as URL syntax by loadData.
			String encoded = Base64.encodeToString(bbcode.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
			webView.loadData(encoded, "text/html; charset=utf-8", "base64");
		}else {
			String imgUrl = getImgUrl();
			if(!TextUtils.isEmpty(imgUrl)){
				// Reached only when there is no markup, so an image address is ignored whenever
				// "bbcode" holds text.
				WebViewUtils.loadUrlWithSafeBrowsing(webView, requireContext(), imgUrl);
			}
		}
	}
	/**
	 * Returns null when the fragment has no arguments, which the caller treats the same as an
	 * empty string.
	 */
	private String getBbcode(){
		if (super.getArguments() == null){
			return null;
		}
		return super.getArguments().getString("bbcode");
	}

	private String getImgUrl(){
		if (super.getArguments() == null){
			return null;
		}
		return super.getArguments().getString("img_url");
	}
}
