/*
 * A User whose group id, user-group id and brand name are read from team_id, org_id and org_name.
 */
package app.model;

public class OrgActor extends User {

    @Override
    public String getGroupId() {
        return super.getString("team_id");
    }

    @Override
    public String getUserGroupId() {
        return super.getString("org_id");
    }

    @Override
    public String getOrgBrandName() {
        return super.getString("org_name");
    }
}
