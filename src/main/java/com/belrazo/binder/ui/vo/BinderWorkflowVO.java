/*
 * Holds a Workflow's object id and id, as object id and item id. It can be built from a Workflow,
 * from those two strings, or empty, and it converts back with toWorkflow.
 */
package com.belrazo.binder.ui.vo;

import app.model.Workflow;

import org.parceler.Parcel;

@Parcel
public class BinderWorkflowVO extends EntityVO {

	public static final String NAME = "BinderWorkflowVO";

	public static BinderWorkflowVO fromWorkflow(Workflow appWorkflow) {
		BinderWorkflowVO binderWorkflowVO = new BinderWorkflowVO();
		binderWorkflowVO.copyFrom(appWorkflow);
		return binderWorkflowVO;
	}

	/**
	 * Needed by BinderWorkflowVO$$Parcelable.read, which creates the empty instance before setting
	 * its strings.
	 */
	public BinderWorkflowVO() {
	}

	public void copyFrom(Workflow o) {
		setObjectId(o.getObjectId());
		setItemId(o.getId());
	}

	public Workflow toWorkflow() {
		Workflow appWorkflow = new Workflow();
		appWorkflow.setObjectId(getObjectId());
		appWorkflow.setId(getItemId());
		return appWorkflow;
	}

	/**
	 * workflowId fills the item id, the same slot copyFrom fills from Workflow.getId.
	 */
	public BinderWorkflowVO(String objectId, String workflowId) {
		setObjectId(objectId);
		setItemId(workflowId);
	}
}
