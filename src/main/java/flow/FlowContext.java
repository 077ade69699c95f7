package flow;

/**
 * What a screen opened from a flow (an action) is told about that flow: which step or attachment
 * it serves and what the user may do there. Passed along to the page viewer.
 */
public abstract class FlowContext implements SelectableItem {
}
