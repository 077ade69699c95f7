/*
 * Adds no methods; the presenter drives this screen through FlowView alone.
 */
package comment.ui;

import app.action.FlowView;

public interface PositionCommentView extends FlowView {
}
