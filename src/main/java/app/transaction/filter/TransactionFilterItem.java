/*
 * A serializable filter entry whose int type code selects which fields matter. Codes 100, 101 and
 * 105 keep a plain label, 102 and 103 a start and end time in milliseconds, and 104 string min and
 * max amounts plus a currency. Being Serializable lets a list of these travel in a Bundle, as the
 * fragment's restoreArguments reads it. getLabel builds display text for the range and amount
 * types on demand.
 */
package app.transaction.filter;

import app.image.DateFormatUtils;

import app.core2.ApplicationDelegate;

import android.text.TextUtils;

import com.belrazo.mepsdk.R;

import java.io.Serializable;

public class TransactionFilterItem implements Serializable {
    private int type;
    private String label;
    private String minAmount;
    private String maxAmount;
    private long startTime;
    private long endTime;
    private String currency;

    /**
     * Label filter: transaction type, beneficiary or currency
     */
    public TransactionFilterItem(int type, String label) {
        this.label = label;
        this.type = type;
    }

    /**
     * For codes 102 to 104, the label is rebuilt from the fields and overwrites the stored one;
     * other codes return it unchanged. Example: min empty, max "50" and currency "USD" give "< 50
     * USD".
     */
    public String getLabel() {
        switch (type) {
            case 100:
            case 101:
            case 105:
                break;

            case 102:
                label = ApplicationDelegate.getFormattedString(R.string.Created, DateFormatUtils.formatTime(startTime) + " - " + DateFormatUtils.formatTime(endTime));
                break;

            case 103:
                label = ApplicationDelegate.getFormattedString(R.string.Due, DateFormatUtils.formatTime(startTime) + " - " + DateFormatUtils.formatTime(endTime));
                break;

            case 104: {
                if (TextUtils.isEmpty(minAmount) && TextUtils.isEmpty(maxAmount)) {
                    label = "";
                } else if (TextUtils.isEmpty(minAmount)) {
                    label = "< " + maxAmount + " " + currency;
                } else if(TextUtils.isEmpty(maxAmount)) {
                    label = "> " + minAmount + " " + currency;
                } else {
                    label = minAmount + " " + currency + " - " + maxAmount + " " + currency;
                }
                break;
            }
        }
        return label;
    }

    public int getType() {
        return type;
    }

    /**
     * Commas are stripped before parsing, so "1,000" gives 1000.0. An empty bound means no upper
     * limit and yields Double.MAX_VALUE. Text that still fails to parse throws
     * NumberFormatException.
     */
    public double getMaxAmountValue() {
        double d = 0;
        if (!TextUtils.isEmpty(maxAmount)) {
            d = Double.valueOf(maxAmount.replace(",", ""));
        } else {
            d = Double.MAX_VALUE;
        }
        return d;
    }

    public String getMaxAmount() {
        return maxAmount;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * An empty lower bound yields 0; otherwise the same comma stripping and parsing as for the
     * maximum apply.
     */
    public double getMinAmountValue() {
        double d = 0;
        if (!TextUtils.isEmpty(minAmount)) {
            d = Double.valueOf(minAmount.replace(",", ""));
        }
        return d;
    }

    public String getMinAmount() {
        return minAmount;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Only used by amount items, whose label appends this currency to each bound.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Transaction date range filter
     * This is used to filter created and due range filter
     */
    public TransactionFilterItem(int type, long start, long end) {
        this.type = type;
        this.startTime = start;
        this.endTime = end;
    }

    /**
     * Transaction amount filter
     */
    public TransactionFilterItem(int type, String min, String max) {
        this.type = type;
        minAmount = min;
        maxAmount = max;
    }
}
