package app.mvp;

/**
 * Contract for a presenter bound to a view of type T and fed data of type V.
 */
public interface Presenter<T extends MxView, V> {
    void setData(V data);

    /**
     * Set the view for this presenter.
     */
    void attachView(T view);

    void detachView();

    void destroy();
}
