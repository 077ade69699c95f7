/*
 * Receives the type, beneficiary and currency choice lists that the filter presenter loads.
 */
package app.transaction.filter;

import app.mvp.MxView;

import java.util.List;

public interface FilterDataView extends MxView {

    void setTypeOptions(List<String> options);

    void setBeneficiaryOptions(List<String> options);

    void setCurrencyOptions(List<String> options);
}
