/*
 * Fills an IconView from one ActionItem, then loads its icon asynchronously. The last path segment
 * of the item's image URL, without any query string, becomes an image name. Board links resolve
 * that name through the board's resources and group links through a tag lookup. Either way,
 * setIcon is called when the result arrives, unless destroy has cleared the view.
 */
package app.board.presenter;

import android.text.TextUtils;

import app.actionitem.ActionItem;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.image.BinderUtil;
import app.mvp.Presenter;

import com.belrazo.util.Log;

/**
 * Presents one ActionItem through an IconView. setData must be called before attachView, since
 * attachView reads the resource at once with no null check.
 */
public class IconPresenter implements Presenter<IconView, ActionItem> {
    private IconView view;
    private ActionItem resource;

    @Override
    public void setData(ActionItem resource) {
        this.resource = resource;
    }

    @Override
    public void attachView(IconView view) {
        this.view = view;

        view.setTitle(resource.getName());
        view.setDescription(null);
        view.setMembers(resource.getItems(), resource.getItemsLabel());
        view.setTimestamp(resource.getTimestamp());
        view.setDescription(resource.getDescription());
        view.setSubtitle(resource.getBoardTitle());
        view.setUrl(resource.getSubtitle());
        String image = resource.getImage();
        // try to load image from image url
        if (!TextUtils.isEmpty(image)) {
            // Example: for a/b/icon.png?x=1, pos is 3, qpos is 12 and the name is icon.png;
            // without a query the name runs to the end. With no slash pos is -1, the check fails
            // and no icon is loaded.
            int pos = image.lastIndexOf("/");
            int qpos = image.indexOf("?", pos + 1);
            if (pos >= 0 && pos < image.length()) {
                if (qpos != -1) {
                    loadIcon(image.substring(pos + 1, qpos));
                } else {
                    loadIcon(image.substring(pos + 1));
                }
            }
        }
    }

    private void loadIcon(String imageName) {
        // A board link without a board id falls through to the group-link check; items that match
        // neither branch get no icon request.
        if (ActionItem.isBoardLink(resource) && !TextUtils.isEmpty(resource.getBoardId())) {
            Log.d("Presenter", "loadIcon: board resource");
            BinderUtil.downloadBinderResource(resource.getBoardId(), imageName, new ResultCallback2<String>() {
                @Override
                public void onResult(final String value) {
                    if (view != null) {
                        view.setIcon(value);
                    }
                }

                // Errors here and in the group branch are dropped without logging, leaving the
                // view without an icon.
                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
        } else if(ActionItem.isGroupLink(resource)) {
            Log.d("Presenter", "loadIcon: group resource");
            MyProfileInteractorImpl.getInstance().fetchTagValue(imageName, new ResultCallback2<String>() {
                @Override
                public void onResult(final String value) {
                    if (view != null) {
                        view.setIcon(value);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
        }
    }


    @Override
    public void detachView() {

    }

    @Override
    public void destroy() {
        // Only this clears view; detachView leaves it set, so icon results can still reach a
        // detached view.
        view = null;
    }

}
