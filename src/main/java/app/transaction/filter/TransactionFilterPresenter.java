/*
 * Supplies the filter view with its three choice lists, read from the TransactionManager that
 * setData fetches from MepCoreManager settings. setData must run before attachView, or dataSource
 * stays null and nothing loads. attachView stores the view and loads the sub_category, beneficiary
 * and currency values, each copied into a new ArrayList.
 */
package app.transaction.filter;

import app.collab.MepCoreManager;
import app.collab.TransactionManager;

import java.util.ArrayList;
import java.util.List;

public class TransactionFilterPresenter implements FilterSelectCallback {
    private FilterDataView view;
    private TransactionManager dataSource;
    private boolean closed = false;

    private void loadSubCategories() {
        if (dataSource != null) {
            // The closed flag is inverted before the lookup, so closed true passes false.
            List<String> options = dataSource.getValuesByKey(!closed,"sub_category");
            if (view != null) {
                view.setTypeOptions(new ArrayList<>(options));
            }
        }
    }

    private void loadBeneficiaries() {
        if (dataSource != null) {
            List<String> options = dataSource.getValuesByKey(!closed,"beneficiary");
            if (view != null) {
                view.setBeneficiaryOptions(new ArrayList<>(options));
            }
        }
    }

    private void loadCurrencies() {
        if (dataSource != null) {
            List<String> keys = dataSource.getValuesByKey(!closed,"currency");
            List<String> options = new ArrayList<>(keys);
            if (view != null) {
                view.setCurrencyOptions(options);
            }
        }
    }


    @Override
    public void detachView() {

    }

    /**
     * destroy drops the view, while detachView keeps it.
     */
    @Override
    public void destroy() {
        view = null;
    }


    @Override
    public void setData(Boolean data) {
        closed = data;
        dataSource = MepCoreManager.getInstance().getSettings();
    }


    @Override
    public void attachView(FilterDataView view) {
        this.view = view;
        loadSubCategories();
        loadBeneficiaries();
        loadCurrencies();
    }

}
