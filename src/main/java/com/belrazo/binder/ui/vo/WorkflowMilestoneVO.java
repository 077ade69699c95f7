package com.belrazo.binder.ui.vo;

import app.model.WorkflowMilestone;

import org.parceler.Parcel;

/**
 * It's a VO class to present a {@link WorkflowMilestone}. It mainly contains the {@link WorkflowMilestone}'s id.
 */
@Parcel
public class WorkflowMilestoneVO extends EntityVO {
    /**
     * Key under which this VO is passed around; renaming it breaks any caller that looks the VO up
     * by this string.
     */
    public static final String NAME = "WorkflowMilestoneVO";

    /**
     * Public no-arg constructor used by the generated reader, which builds the instance first and
     * then sets its fields.
     */
    public WorkflowMilestoneVO() {}

    /**
     * Private, so outside code can only fill a VO through from() or the id constructor, never
     * refill an existing one.
     */
    private void copyFrom(WorkflowMilestone milestone) {
        setObjectId(milestone.getObjectId());
        setItemId(milestone.getId());
    }

    /**
     * Convert a  {@link WorkflowMilestone} to a {@link WorkflowMilestoneVO}.
     *
     * @param milestone the milestone
     * @return the VO object.
     */
    public static WorkflowMilestoneVO from(WorkflowMilestone milestone) {
        WorkflowMilestoneVO vo = new WorkflowMilestoneVO();
        vo.copyFrom(milestone);
        return vo;
    }

    /**
     * Convert  a {@link WorkflowMilestoneVO} to a {@link WorkflowMilestone}
     *
     * @return the milestone.
     */
    public WorkflowMilestone toMilestone() {
        // Gives back a milestone holding only the two ids; nothing else from the original
        // milestone survives the round trip.
        WorkflowMilestone ms = new WorkflowMilestone();
        ms.setObjectId(getObjectId());
        ms.setId(getItemId());
        return ms;
    }

    /**
     * Creates a VO with the given ids.
     *
     * @param objectId object id.
     * @param id milestone id.
     */
    public WorkflowMilestoneVO(String objectId, String id) {
        // Neither id is checked, so null values are stored and later written to the parcel as they
        // are.
        setObjectId(objectId);
        setItemId(id);
    }
}
