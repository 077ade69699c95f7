package app.model;

/**
 * What the login screens need to know about an org before sign-in: its domain and id, the brand
 * name to show, and which third-party sign-in buttons it allows. Built from the org's GroupObject.
 */
public class OrgInfo {
    private final String domain;
    private final String orgId;
    private String brandName;
    private boolean googleSignInEnabled;
    private boolean appleSignInEnabled;

    /**
     * Id of the org in an external identity system; null when the org has none.
     */
    public String externalId;

    public OrgInfo(String domain, String orgId) {
        this.domain = domain;
        this.orgId = orgId;
    }

    public String getDomain() {
        return domain;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public boolean isGoogleSignInEnabled() {
        return googleSignInEnabled;
    }

    public void setGoogleSignInEnabled(boolean googleSignInEnabled) {
        this.googleSignInEnabled = googleSignInEnabled;
    }

    public boolean isAppleSignInEnabled() {
        return appleSignInEnabled;
    }

    public void setAppleSignInEnabled(boolean appleSignInEnabled) {
        this.appleSignInEnabled = appleSignInEnabled;
    }
}
