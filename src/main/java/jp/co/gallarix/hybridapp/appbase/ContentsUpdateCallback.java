package jp.co.gallarix.hybridapp.appbase;

/**
 * Told on the main thread how a contents install ended.
 */
public interface ContentsUpdateCallback {

    void onSuccess();

    void onFailure();
}
