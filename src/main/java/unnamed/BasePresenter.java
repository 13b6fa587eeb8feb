package unnamed;

/**
 * The lifecycle calls every presenter gets from its view: attach and detach around the view's
 * lifetime, and resume and pause as the view is shown and hidden.
 *
 * @param <V> the view the presenter drives
 */
public interface BasePresenter<V extends BaseView> {

    void attachView(V view);

    void detachView();

    void onViewResumed();

    void onViewPaused();
}
