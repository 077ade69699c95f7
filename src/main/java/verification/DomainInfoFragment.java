/*
 * Shows a screen titled with an organization's brand name, with a toolbar back arrow. The domain
 * comes from the fragment arguments and is read when the view is created. On start, an empty
 * domain uses the current group, and any other domain has its group fetched. The group's brand
 * name then becomes the title.
 */
package verification;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.mepsdk.R;

import app.binder.ResultCallback2;
import app.collab.MepCoreManager;
import app.model.GroupObject;
import app.mvp.MxFragment;

public class DomainInfoFragment extends MxFragment {
    private TextView titleView;
    private String domain;

    public static DomainInfoFragment newInstance(String domain) {
        DomainInfoFragment fragment = new DomainInfoFragment();

        Bundle args = new Bundle();
        args.putString("domain", domain);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_domain_info, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // domain is read in onViewCreated, which runs before onStart, so this check sees the
        // argument value. An empty domain uses the in-memory current group and makes no request.
        if (TextUtils.isEmpty(domain)) {
            updateTitle(MepCoreManager.getInstance().getUserManager().getCurrentGroup());
        } else {
            MepCoreManager.getInstance().getUserManager().fetchGroupInfo(domain, new ResultCallback2<>() {
                @Override
                public void onResult(GroupObject group) {
                    updateTitle(group);
                }

                // On failure the title keeps the text the layout gave it.
                @Override
                public void onError(int errorCode, String errorMessage) {
                    // ignored
                }
            });
        }
    }

    private void updateTitle(final GroupObject group) {
        String brandName = group.getBrandName();
        // A null or empty brand name falls back to the default client string; otherwise the name
        // is formatted into the client title string.
        String title = TextUtils.isEmpty(brandName) ? getString(R.string.Default_client) : getString(R.string.client_title, brandName);

        titleView.setText(title);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar_domain_info);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setTitle(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is null once the fragment is detached, so taps then do nothing.
                if (getActivity() != null) {
                    getActivity().getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        titleView = view.findViewById(R.id.tv_domain_title);

        if (getArguments() != null) {
            domain = getArguments().getString("domain");
        }
    }
}
