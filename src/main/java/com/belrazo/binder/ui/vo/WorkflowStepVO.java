package com.belrazo.binder.ui.vo;

import app.model.MilestoneStepKt;
import app.model.WorkflowMilestone;
import app.model.WorkflowStep;

import org.parceler.Parcel;

@Parcel
public class WorkflowStepVO extends EntityVO {
    public static final String NAME = "WorkflowStepVO";

    /**
     * Marks a step that stands for a milestone; toWorkflowStep() uses it to rebuild the step
     * through the milestone path.
     */
    private boolean isMilestone = false;

    public WorkflowStepVO() {}

    /**
     * Convert a {@link WorkflowStep} to a {@link WorkflowStepVO}
     *
     * @param step the {@link WorkflowStep}
     * @return the {@link WorkflowStepVO}
     */
    public static WorkflowStepVO fromWorkflowStep(WorkflowStep step) {
        WorkflowStepVO vo = new WorkflowStepVO();
        vo.copyFrom(step);
        return vo;
    }

    public void copyFrom(WorkflowStep step) {
        setObjectId(step.getObjectId());
        setItemId(step.getId());
        // The milestone flag is taken from isReadOnly(), so any read-only step is treated as a
        // milestone when converted back.
        setMilestone(step.isReadOnly());
    }

    public boolean isMilestone() {
        return isMilestone;
    }

    public void setMilestone(boolean milestone) {
        isMilestone = milestone;
    }

    public WorkflowStep toWorkflowStep() {
        // A milestone step is rebuilt from a WorkflowMilestone so it keeps milestone behaviour; a
        // plain step would lose it.
        if (isMilestone()) {
            return MilestoneStepKt.toStep(new WorkflowMilestone(getObjectId(), getItemId()));
        }

        WorkflowStep step = new WorkflowStep();
        step.setObjectId(getObjectId());
        step.setId(getItemId());
        return step;
    }

    /**
     * Creates a VO with the given ids.
     *
     * @param objectId object id
     * @param id step id
     */
    public WorkflowStepVO(String objectId, String id) {
        // isMilestone stays false here, so a VO made by this constructor always converts back as a
        // plain step.
        setObjectId(objectId);
        setItemId(id);
    }
}
