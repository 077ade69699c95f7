/*
 * A Resource holding an AccountEntity and a status, extended with a group name and code, an
 * enabled flag that defaults to false, and string min, max, summary and label values. Every
 * constructor forwards data, status, error code or message to Resource.
 */
package app.account2;

import app.chatdata.Resource;
import app.model.AccountEntity;

public class FilterOptions extends Resource<AccountEntity> {
    private String groupName;
    private String groupCode;
    private boolean enabled = false;
    private String minValue;
    private String maxValue;
    private String summary;
    private String label;

    public FilterOptions() {
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public FilterOptions(ResourceStatus status) {
        super(status);
    }

    public FilterOptions(AccountEntity data, ResourceStatus status) {
        super(data, status);
    }

    /**
     * This is the only constructor that sets enabled, groupName and groupCode. The others leave
     * enabled false and the group fields null.
     */
    public FilterOptions(AccountEntity data, ResourceStatus status, boolean enabled, String groupName, String groupCode) {
        super(data, status);
        this.enabled = enabled;
        this.groupName = groupName;
        this.groupCode = groupCode;
    }

    public FilterOptions(ResourceStatus status, int errorCode) {
        super(status, errorCode);
    }

    public FilterOptions(ResourceStatus status, int errorCode, String message) {
        super(status, errorCode, message);
    }
}
