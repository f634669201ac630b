/*
 * Handles the contents-load API call. It reads a target version, a source name and an optional
 * load URL from the JSON arguments, then checks them against the shared ContentsManager version
 * and the file system. A valid request goes to the hosting BaseActivity's updateContents, with an
 * UpdateCompleted callback bound to this call's callback ID. Each rejected request is reported
 * through the owning Contents object with code 1 or 1000 and goes no further.
 */
package jp.co.gallarix.hybridapp.appbase.api.contents;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * コンテントのロード
 */
public final class LoadContentsMethod implements ApiExecutor.ObjectArgsMethod {
    /**
     * 呼び出し元のContentsオブジェクト
     */
    public final Contents contents;

    /**
     * コンストラクタ
     *
     * @param contents 呼び出し元のContentsオブジェクト
     */
    public LoadContentsMethod(Contents contents) {
        this.contents = contents;
    }

    /**
     * メソッド呼び出し
     *
     * @param callbackId コールバックID
     * @param args       引数
     */
    @Override
    public void invoke(String callbackId, JSONObject args) {
        // A JSONException while reading the arguments, or a missing version or source, reports
        // code 1.
        // loadUrl is optional and stays null when absent.
        final int newVersion;
        final String source;
        final String loadUrl;
        try {
            //noinspection ConstantConditions
            newVersion = JSONUtilities.getInt("version", args).get();
            //noinspection ConstantConditions
            source = JSONUtilities.getString("source", args).get();
            loadUrl = JSONUtilities.getString("loadUrl", args).orNull();
        } catch (JSONException | NoSuchElementException e) {
            contents.reportErrorCode(callbackId, 1);
            return;
        }

        // The update must move strictly forward: with a current contentsVersion of 5, a request
        // for version 5 or 4 is refused with code 1, while 6 goes on.
        ContentsManager manager = ContentsManager.getInstance();
        if (manager.contentsVersion >= newVersion) {
            // 古すぎるので更新しない
            contents.reportErrorCode(callbackId, 1);
            return;
        }
        Context context = contents.context;
        // Code 1000 covers both a source that resolves to no file and a path that is absent or is
        // a directory.
        final File contentsFile = manager.getFile(context, source, null);
        if (contentsFile == null) {
            contents.reportErrorCode(callbackId, 1000);
            return;
        }
        //! ファイルが存在しないか、ディレクトリなら中止
        if ((!contentsFile.exists()) || contentsFile.isDirectory()) {
            contents.reportErrorCode(callbackId, 1000);
            return;
        }
        //! loadUrl が有効な文字列かチェック
        if ((loadUrl == null) || (Uri.parse(loadUrl) != null)) {
            ((BaseActivity) context).updateContents(contentsFile, newVersion, loadUrl,
                    new UpdateCompleted(contents, callbackId));

            return;
        }
        contents.reportErrorCode(callbackId, 1);
    }
}
