package jp.co.gallarix.hybridapp.appbase.api.contents;

import jp.co.gallarix.hybridapp.appbase.ContentsUpdateCallback;

/**
 * Answers a loadContents call once the install has ended; a failed install reports code 1001.
 */
public final class UpdateCompleted implements ContentsUpdateCallback {

    public final Contents contents;

    public final String callbackId;

    public UpdateCompleted(Contents contents, String callbackId) {
        this.contents = contents;
        this.callbackId = callbackId;
    }

    @Override
    public void onSuccess() {
        contents.invokeSuccess(callbackId);
    }

    @Override
    public void onFailure() {
        contents.reportErrorCode(callbackId, 1001);
    }
}
