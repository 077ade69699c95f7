/*
 * Base for controllers that attach to a Context, detach, refresh and react to title changes. By
 * default the priority is 1, it isn't cancelable, and setTitle only stores the title.
 */
package pin.presenter;

import android.content.Context;

public abstract class PinController {

    protected String title;

    public int getPriority() {
        return 1;
    }

    public abstract void attach(Context ctx);

    public abstract void detach();

    public abstract void onTitleChanged(String title);

    public void setTitle(String title) {
        this.title = title;
    }

    public abstract void refresh();

    public boolean isCancelable() {
        return false;
    }

}
