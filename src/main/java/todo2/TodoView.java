package todo2;

import app.action.FlowView;
import app.model.BinderReference;
import app.model.Task2;

import java.util.List;

public interface TodoView extends FlowView {
    void showTodoId(long todoId);

    void refreshAttachments();

    void refreshView();

    void onRegularObjectEdited();

    void onAssigneeChanged();

    void onFlowStepEdited();

    void onCopyFinished();

    void setCompletedState(boolean isCompleted);

    void showTodo(Task2 TodoObject);

    void onFlowStepAdded();

    void showCopyOrMove(boolean isMove);

    void onCopied();

    void showAttachments(List<BinderReference> attachments);

}
