/*
 * Holds a bot's name and URL, which callers set. getPictureUrl starts an asynchronous lookup
 * through SessionManager with the URL. It returns whatever picture address an earlier lookup
 * stored, so the value may still be null and catches up only after a callback has run.
 */
package app.model;

import org.apache.commons.lang3.StringUtils;

import com.belrazo.util.Log;

import app.binder.ResultCallback2;
import app.binder.SessionManager;

public class Bot extends EntityBase {

    private String name;
    private String url;
    private String pictureUrl;

    public String getName() {
        return name;
    }

    public String getPictureUrl() {
        // 异步读取, 先返回上次读到的地址
        if (!StringUtils.isBlank(url)){
            // Each call with a non-blank URL starts a new request, and every successful result
            // overwrites pictureUrl.
            SessionManager.getInstance().fetchOrgName(url, new ResultCallback2<String>() {
                @Override
                public void onResult(String data) {
                    pictureUrl = data;
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // A failed lookup leaves the previous pictureUrl in place, so the getter keeps
                    // returning it.
                    Log.e("getPictureUrl","readAppResource ,errorCode={},message={}",errorCode,errorMessage);
                }
            });
        }
        return pictureUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Bot{");
        sb.append("mName='").append(name).append('\'');
        sb.append(", mUrl='").append(url).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
