/*
 * Shows a preview card for one video id: it inflates a layout, loads the thumbnail into it with
 * Glide and opens YoutubePlayActivity when the play button is tapped. A TitleLoadTask started at
 * the end of setup sets the title on the main thread if it returns one.
 */
package app.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.bbcode.YoutubePlayActivity;
import com.belrazo.mepsdk.R;

public class YoutubePreviewView extends LinearLayout {
    private String videoId;
    private ImageView thumbnailView;
    private ImageView playButton;
    private TextView titleView;

    public YoutubePreviewView(Context context, String videoId) {
        super(context);
        this.videoId = videoId;
        // videoId is stored before initViews because the thumbnail address and the click handler
        // are built from it.
        initViews(this);
    }

    private void initViews(ViewGroup parent) {
        final Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching, so the root is added explicitly with addView once its
        // children are wired.
        View root = inflater.inflate(R.layout.default_youtube_view, parent, false);
        thumbnailView = (ImageView) root.findViewById(R.id.iv_video_src);
        playButton = root.findViewById(R.id.iv_video_play_btn);
        // The thumbnail address is the video id inserted into a fixed image path; a null id is
        // formatted as the text "null".
        String thumbnail = String.format("https://img.youtube.com/vi/%s/sddefault.jpg",videoId);
        Glide.with(parent.getContext()).load(thumbnail).into(thumbnailView);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                YoutubePlayActivity.launch(context, videoId);
            }
        });
        titleView = root.findViewById(R.id.tv_video_title);
        addView(root);
        // The task writes titleView in onPostExecute, so it starts only after titleView is
        // assigned.
        new TitleLoadTask().execute();
    }

    /**
     * Shows the video title when one is loaded.
     */
    class TitleLoadTask extends AsyncTask<Void, Void, String> {

        public String loadTitle() {
            String title = null;
            return title;
        }

        @Override
        protected String doInBackground(Void[] params) {
            return loadTitle();
        }

        @Override
        protected void onPostExecute(String result) {
            // The title view changes only when a title came back; on null it keeps its layout
            // state.
            if (result != null) {
                titleView.setText(result);
                titleView.setVisibility(View.VISIBLE);
            }
            super.onPostExecute(result);
        }

    }
}
