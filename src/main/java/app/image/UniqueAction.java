package app.image;

/**
 * Identify same actions to prevent adding multiple of them to action queue.
 */

public abstract class UniqueAction extends Action {

}
