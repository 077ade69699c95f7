package chat.session;

/**
 * A one-shot task that keeps a callback of type K and runs with a parameter of type T.
 */
public abstract class CallbackTask<T,K> {
    protected K callback;
    protected CallbackTask(K callback) {
        this.callback = callback;
    }
    /**
     * Subclasses report their outcome through the callback given to the constructor.
     */
    public abstract void run(T parameter);

    /** Starts the task: what callers write (new OpenChatSetting(...).execute(binder)). */
    public void execute(T parameter) {
        run(parameter);
    }
}
