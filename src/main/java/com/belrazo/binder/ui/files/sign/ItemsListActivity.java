/*
 * Opens a list screen for one binder that shows pending documents to sign, pending transactions,
 * or both. createIntent packs a binder id, a parcel-wrapped UserBinderVO and the two pending
 * counts into the Intent, and onCreate reads the counts back to pick one of three layouts. In the
 * single-list layouts the tab strip is gone and one fragment goes into fragment_container; in the
 * combined layout two tabs carry the counts, and selecting a tab swaps which fragment is in front.
 * The show methods find fragments by fixed tags and build a fragment only when the tag lookup
 * returns null. updateSignCount and updateTransactionsCount relabel the tabs and do nothing when
 * no tabs were made.
 */
package com.belrazo.binder.ui.files.sign;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import app.mvp.BaseActivity;
import com.belrazo.binder.core.branding.ThemeManager;
import com.belrazo.binder.core.transaction.TransListFragment;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

public class ItemsListActivity extends BaseActivity implements ItemsCountView {

    /**
     * Extra keys shared by createIntent and the reads in onCreate and the show methods; both sides
     * must use the same key or the lookup finds nothing.
     */
    private final static String EXTRA_BINDER = "UserBinderVO";
    private final static String EXTRA_BINDER_ID = "binder_id";
    private final static String EXTRA_PENDING_DOCUMENTS_NUM = "pending_documents_num";
    private final static String EXTRA_PENDING_TRANSACTIONS_NUM = "pending_transactions_num";

    /**
     * Tags passed to findFragmentByTag in all three show methods; they are the only way the
     * activity finds fragments it already placed, so each tag must stay unique within the
     * container.
     */
    private final static String TAB_SIGN_DOCS_TAG_NAME = "SignDocListFragment";
    private final static String TAB_TRANSACTIONS_TAG_NAME = "TransListFragment";

    /**
     * Assigned only in the combined layout; in the single-list layouts they stay null, which is
     * why both update methods check for null.
     */
    private TabLayout.Tab signTab;
    private TabLayout.Tab transactionsTab;

    /**
     * A null or empty binderId is left out, so getStringExtra later yields null. A null
     * posterBinder leaves out the binder extra, and the sign-documents fragment is then never
     * created. Both counts are always stored.
     */
    public static Intent createIntent(Context context, String binderId, Binder posterBinder, int
            pendingDocs, int pendingTrans) {
        Intent intent = new Intent(context, ItemsListActivity.class);

        if (!TextUtils.isEmpty(binderId)) {
            intent.putExtra(EXTRA_BINDER_ID, binderId);
        }

        if (posterBinder != null) {
            UserBinderVO userBinderVO = UserBinderVO.fromUserBinder(posterBinder);
            intent.putExtra(EXTRA_BINDER, Parcels.wrap(userBinderVO));
        }

        intent.putExtra(EXTRA_PENDING_DOCUMENTS_NUM, pendingDocs);
        intent.putExtra(EXTRA_PENDING_TRANSACTIONS_NUM, pendingTrans);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items_list);

        Toolbar toolbar = findViewById(R.id.toolbar_items_list);
        // The toolbar's navigation icon runs the same path as the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final TabLayout tabLayout = findViewById(R.id.tab_layout_items_list);

        // Missing counts default to 0, and only an exact 0 counts as none. For example, 3 and 0
        // shows only documents; 0 and 2 shows only transactions; 3 and 2 shows tabs. With 0 and 0,
        // or any negative count such as 3 and -1, no branch runs: the toolbar keeps its default
        // title and nothing is placed in the container.
        int pendingDocsCount = getIntent().getIntExtra(EXTRA_PENDING_DOCUMENTS_NUM, 0);
        int pendingTransCount = getIntent().getIntExtra(EXTRA_PENDING_TRANSACTIONS_NUM, 0);

        if (pendingDocsCount > 0 && pendingTransCount == 0) {
            //Show only pending docs to sign
            toolbar.setTitle(R.string.Documents_To_Sign);
            tabLayout.setVisibility(View.GONE);
            showSignDocuments();
        } else if (pendingDocsCount == 0 && pendingTransCount > 0) {
            //Show only pending transactions
            toolbar.setTitle(R.string.Active_Transactions);
            tabLayout.setVisibility(View.GONE);
            showTransactions();
        } else if (pendingDocsCount > 0 && pendingTransCount > 0) {
            //Show both pending docs and transactions.
            // Use Tabs to show or hide each of the corresponding Fragments
            toolbar.setTitle(R.string.Items_To_Review);
            tabLayout.setVisibility(View.VISIBLE);

            // Labels are formatted with the intent counts, for example E_SIGN_x with 3;
            // updateSignCount and updateTransactionsCount later replace them.
            signTab = tabLayout.newTab()
                    .setText(AppResources.formatString(R.string.E_SIGN_x, pendingDocsCount));
            transactionsTab = tabLayout.newTab()
                    .setText(AppResources.formatString(R.string.TRANSACTIONS_x, pendingTransCount));

            // Positions 0 and 1 must match the getPosition checks in the listener below; swapping
            // them would open the wrong list for each tab.
            tabLayout.addTab(signTab, 0);
            tabLayout.addTab(transactionsTab, 1);

            // Unselected tab text is grey and selected text uses the theme accent color; with the
            // indicator removed, color alone marks the selected tab.
            tabLayout.setTabTextColors(getResources().getColor(R.color.mxGrey90),
                    ThemeManager.getInstance().getAccentColor());
            tabLayout.setSelectedTabIndicator(null);

            // The listener is attached only after both tabs are added, so adding the tabs does not
            // call the show methods; only later selection changes do. Reselecting or unselecting a
            // tab does nothing.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (tab.getPosition() == 0) {
                        //Sign tab
                        showSignDocuments();
                    } else if (tab.getPosition() == 1) {
                        //Transactions tab
                        showTransactions();
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            // The first placement is done by showAllItems rather than by a tab selection, so both
            // fragments are set up in one transaction.
            showAllItems();
        }
    }

    /**
     * Creates whichever of the two fragments is missing, transactions first and then sign
     * documents, in a single transaction. The transactions fragment gets the binder id, which may
     * be null. The sign-documents fragment is made only when the binder extra unwraps to a
     * non-null value; otherwise only the transactions fragment is added.
     */
    private void showAllItems() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragmentSignDocs = fragmentManager.findFragmentByTag(TAB_SIGN_DOCS_TAG_NAME);
        Fragment fragmentTransactionItems = fragmentManager.findFragmentByTag(TAB_TRANSACTIONS_TAG_NAME);
        FragmentTransaction transaction = fragmentManager.b();

        if (fragmentTransactionItems == null) {
            //Add transactions view
            String binderId = getIntent().getStringExtra(EXTRA_BINDER_ID);
            TransListFragment transactionsFragment = TransListFragment.newInstance(binderId);
            transaction.c(R.id.fragment_container, transactionsFragment,
                    TAB_TRANSACTIONS_TAG_NAME);
            transaction.n(transactionsFragment);
        }

        if (fragmentSignDocs == null) {
            //Add sign docs view
            UserBinderVO userBinderVO = Parcels.unwrap(getIntent().getParcelableExtra(EXTRA_BINDER));

            if (userBinderVO != null) {
                SignDocListFragment fragment = SignDocListFragment.newInstance(userBinderVO.toUserBinder());
                transaction.c(R.id.fragment_container, fragment, TAB_SIGN_DOCS_TAG_NAME);
            }
        }

        // Commit the transaction
        transaction.h();
    }

    /**
     * Works from the fragment manager's current state, looked up by tag, so the tab listener can
     * call it any number of times. An existing sign-documents fragment is reused rather than
     * rebuilt. If the binder extra is missing, no sign-documents fragment is added and the
     * container is left without one.
     */
    private void showSignDocuments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragmentSignDocs = fragmentManager.findFragmentByTag(TAB_SIGN_DOCS_TAG_NAME);
        Fragment fragmentTransactionItems = fragmentManager.findFragmentByTag(TAB_TRANSACTIONS_TAG_NAME);
        FragmentTransaction transaction = fragmentManager.b();

        if (fragmentTransactionItems != null) {
            //Hide transactions view
            transaction.n(fragmentTransactionItems);
        }

        if (fragmentSignDocs == null) {
            //Add sign docs view
            UserBinderVO userBinderVO = Parcels.unwrap(getIntent().getParcelableExtra
                    (EXTRA_BINDER));

            if (userBinderVO != null) {
                SignDocListFragment fragment = SignDocListFragment.newInstance(userBinderVO.toUserBinder());
                transaction.c(R.id.fragment_container, fragment, TAB_SIGN_DOCS_TAG_NAME);
            }
        } else {
            //Show sign docs view
            transaction.x(fragmentSignDocs);
        }

        // Commit the transaction
        transaction.h();
    }

    /**
     * Mirrors showSignDocuments with the two roles swapped. Unlike the sign-documents case, the
     * transactions fragment is always created when absent, even if the binder id extra was never
     * stored.
     */
    private void showTransactions() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragmentSignDocs = fragmentManager.findFragmentByTag(TAB_SIGN_DOCS_TAG_NAME);
        Fragment fragmentTransactionItems = fragmentManager.findFragmentByTag(TAB_TRANSACTIONS_TAG_NAME);
        FragmentTransaction transaction = fragmentManager.b();

        if (fragmentSignDocs != null) {
            //Hide sign docs view
            transaction.n(fragmentSignDocs);
        }

        if (fragmentTransactionItems == null) {
            //Add transactions view
            String binderId = getIntent().getStringExtra(EXTRA_BINDER_ID);
            TransListFragment transactionsFragment = TransListFragment.newInstance(binderId);
            transaction.c(R.id.fragment_container, transactionsFragment,
                    TAB_TRANSACTIONS_TAG_NAME);
        } else {
            //Show transactions view
            transaction.x(fragmentTransactionItems);
        }

        // Commit the transaction
        transaction.h();
    }

    /**
     * For example, a count of 2 relabels the tab with E_SIGN_x formatted with 2. In the
     * single-list layouts the tab is null and the call is ignored, so callers need not know which
     * layout is showing.
     */
    @Override
    public void updateSignCount(int count) {
        if (signTab != null) {
            signTab.setText(AppResources.formatString(R.string.E_SIGN_x, count));
        }
    }

    @Override
    public void updateTransactionsCount(int count) {
        if (transactionsTab != null) {
            transactionsTab.setText(AppResources.formatString(R.string.TRANSACTIONS_x, count));
        }
    }
}
