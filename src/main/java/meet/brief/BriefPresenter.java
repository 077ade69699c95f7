package meet.brief;

import app.mvp.Presenter;

/**
 * The presenter interface of Live meet brief.
 */
public interface BriefPresenter extends Presenter<BriefView, Void> {

}
