package jp.co.gallarix.hybridapp.appbase;

/**
 * Install callback for updateContents. On success it tells the caller's callback and loads url; on
 * failure it tells the caller's callback only.
 */
class BaseActivity$1 implements ContentsUpdateCallback {

    public final BaseActivity activity;

    public final ContentsManager manager;

    public final String url;

    public final ContentsUpdateCallback callback;

    public BaseActivity$1(BaseActivity activity, ContentsManager manager, String url, ContentsUpdateCallback callback) {
        this.activity = activity;
        this.manager = manager;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public final void onSuccess() {
        this.manager.onContentsInstalled();
        boolean ready = BaseActivity.contentsReady;
        if (this.callback != null) {
            this.callback.onSuccess();
        }
        this.activity.loadUrl(this.url);
    }

    @Override
    public final void onFailure() {
        ContentsUpdateCallback callback = this.callback;
        if (callback != null) {
            callback.onFailure();
        }

    }
}
