package jp.co.gallarix.hybridapp.appbase;

/**
 * Install callback for the first extraction. On success it loads the URL saved during onCreate;
 * failure is ignored here.
 */
class BaseActivity$2 implements ContentsUpdateCallback {

    public final BaseActivity activity;

    public final ContentsManager manager;

    public BaseActivity$2(BaseActivity activity, ContentsManager manager) {
        this.activity = activity;
        this.manager = manager;
    }

    @Override
    public final void onSuccess() {
        this.manager.onContentsInstalled();
        this.activity.loadUrl(this.activity.pendingUrl);
    }

    @Override
    public final void onFailure() {
    }
}
