/*
 * MVP view notified with loaded binders, their total count and the offset.
 */
package app.sr.create;

import app.model.UserBinder;
import app.mvp.MxView;

import java.util.List;

public interface  BinderListCallback extends MxView {
    void onBindersLoaded(List<UserBinder> binders, int totalCount, int offset);
}
