package jp.co.gallarix.hybridapp.appbase;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * WebView options a launcher intent passes in its "webview_options" extra; the fragment receives
 * them as BUNDLE_KEY_WEBVIEW_OPTION.
 */
public class ContentsWebViewOption implements Parcelable {

    public static final Creator<ContentsWebViewOption> CREATOR = new Creator<ContentsWebViewOption>() {
        @Override
        public ContentsWebViewOption createFromParcel(Parcel source) {
            return new ContentsWebViewOption();
        }

        @Override
        public ContentsWebViewOption[] newArray(int size) {
            return new ContentsWebViewOption[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
