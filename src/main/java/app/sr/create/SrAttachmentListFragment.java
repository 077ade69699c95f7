/*
 * Shows a service request's attachments in a list driven by a presenter. onCreate unwraps the
 * request from its arguments and hands it to a new SrAttachmentListPresenter through setData.
 * onViewCreated then sets up the toolbar with an up button, builds the RecyclerView and adapter,
 * and only after that attaches this fragment to the presenter. The presenter's file lists come
 * back through the three SrListView methods, which pass them to the adapter and do nothing while
 * the adapter does not exist yet.
 */
package app.sr.create;

import parcel.ParcelUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.File2;
import app.model.UserBinder;
import app.mvp.MxPresenterFragment;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

import java.util.List;

public class SrAttachmentListFragment extends MxPresenterFragment<SrListPresenter> implements SrListView {
    public static final String TAG = "k";

    private RecyclerView attachmentList;
    private AttachmentAdapter adapter;
    private UserBinder serviceRequest;


    @Override
    public void showAttachments(List<File2> items) {
        // The same list is first removed and then added, so updated files are put back into the
        // list instead of only being appended.
        if (adapter != null) {
            adapter.removeItems(items);
            adapter.addItems(items);
        }
    }

    @Override
    public void appendAttachments(List<File2> items) {
        if (adapter != null) {
            adapter.addItems(items);
        }
    }

    @Override
    public void replaceAttachments(List<File2> items) {
        if (adapter != null) {
            adapter.setItems(items);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The request arrives wrapped as a parcelable under the key "UserBinderVO" and is
        // converted to a UserBinder; when it unwraps to null, serviceRequest stays null.
        UserBinderVO userBinderVO = (UserBinderVO) ParcelUtils.unwrap(arguments.getParcelable("UserBinderVO"));
        if (userBinderVO != null) {
            serviceRequest = userBinderVO.toUserBinder();
        }
        // setData must run before attachView, because it creates the interactors that attachView
        // uses.
        presenter = new SrAttachmentListPresenter();
        presenter.setData(serviceRequest);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sr_attachment_list, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home (up) button closes the hosting activity; the item is still passed on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity != null) {

            appCompatActivity.setSupportActionBar(toolbar);

            ActionBar appBar = appCompatActivity.getSupportActionBar();
            // The options menu is turned on only when the support action bar exists, so the up
            // button can be handled in onOptionsItemSelected.
            if (appBar != null) {
                appBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        attachmentList = view.findViewById(R.id.sr_attachment);
        attachmentList.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new AttachmentAdapter(getContext());
        attachmentList.setAdapter(adapter);


        // Attaching last means the adapter already exists when the presenter's first results
        // arrive.
        presenter.attachView(this);
    }
}
