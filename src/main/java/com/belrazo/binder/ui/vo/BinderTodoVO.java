/*
 * Holds a Task2's object id and id, as object id and item id, and converts both ways.
 */
package com.belrazo.binder.ui.vo;

import app.model.Task2;

import org.parceler.Parcel;

@Parcel
public class BinderTodoVO extends EntityVO {

	public static final String NAME = "BinderTodoVO";

	public BinderTodoVO() {
	}

	/**
	 * Builds a VO from a Task2, assigning the same two fields that copyFrom sets.
	 */
	public static BinderTodoVO from(Task2 todo) {
		BinderTodoVO vo = new BinderTodoVO();
		vo.setObjectId(todo.getObjectId());
		vo.setItemId(todo.getId());
		return vo;
	}

	public void copyFrom(Task2 o) {
		setObjectId(o.getObjectId());
		setItemId(o.getId());
	}

	public Task2 toBinderTodo() {
		Task2 todo = new Task2();
		todo.setObjectId(getObjectId());
		todo.setId(getItemId());
		return todo;
	}
}
