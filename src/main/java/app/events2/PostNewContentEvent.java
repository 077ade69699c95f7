package app.events2;

/**
 * Posted on the EventBus when the workspace presenter reports new content in the open workspace
 * (e.g. a page export finished); it carries no data.
 */
public class PostNewContentEvent {
}
