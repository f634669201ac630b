/*
 * Hosts one contents page. onCreateView builds a WebView with JavaScript and file access, exposes
 * an ApiBridge to the page and loads the URL from the fragment arguments, mapping URLs in the
 * app's scheme into the extracted contents folder. The fragment's resume and pause are forwarded
 * to every API executor registered for the bridge's location, and onDestroyView disposes of the
 * bridge and destroys the WebView. Permission and activity results come back through launchers
 * that hand them to the bridge.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;

/**
 * Shows one page of the contents in a WebView, with the ApiBridge the page calls native APIs
 * through.
 */
public class ContentsFragment extends Fragment {

    public static final String BUNDLE_KEY_LOAD_URL = "BUNDLE_KEY_LOAD_URL";
    public static final String BUNDLE_KEY_WEBVIEW_OPTION = "BUNDLE_KEY_WEBVIEW_OPTION";
    /** The start page, inside the contents. */
    public static final String START_PAGE = "index.html";

    public RelativeLayout rootLayout;
    public WebView webView;
    public boolean webViewReady;
    public ApiBridge apiBridge;
    public String urlToLoad;

    /**
     * Registered as field initialisers because AndroidX requires launchers to be registered before
     * the fragment is created. The callbacks read apiBridge only when a result arrives.
     */
    public final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            grantResults -> apiBridge.onRequestPermissionsResult(grantResults));
    public final ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> apiBridge.onActivityResult(result.getResultCode(), result.getData()));

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = new RelativeLayout(requireContext());
        webView = new WebView(requireContext());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Reapplies the status and navigation bars after each finished page, since the
                // rules depend on the page's path.
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).applySystemBars(url);
                }
            }
        });
        apiBridge = new ApiBridge(this);
        // The page reaches the bridge under the global name ApiBridge.
        webView.addJavascriptInterface(apiBridge, "ApiBridge");
        rootLayout.addView(webView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webViewReady = true;
        Bundle arguments = getArguments();
        loadUrl(arguments != null ? arguments.getString(BUNDLE_KEY_LOAD_URL) : null);
        return rootLayout;
    }

    /**
     * Loads url; a URL in the app's scheme opens the contents page at its path
     * (hybridapp://second.html), null the start page.
     */
    public void loadUrl(String url) {
        String contents = ContentsManager.getInstance().contentsUrl(requireContext());
        String scheme = BuildConfig.URL_SCHEMES[0] + "://";
        if (url == null) {
            url = contents + START_PAGE;
        } else if (url.startsWith(scheme)) {
            url = contents + url.substring(scheme.length());
        }
        webView.loadUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        for (ApiExecutor executor : executors()) {
            executor.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (ApiExecutor executor : executors()) {
            executor.onPause();
        }
    }

    private ArrayList<ApiExecutor> executors() {
        ApiManager manager = ApiManager.getInstance();
        // Copies the executors while holding the map's lock, so that their onResume and onPause
        // run outside it. With no bridge or no location yet, the list is empty.
        synchronized (manager.executorsByBridge) {
            Map executorsByName = apiBridge != null && apiBridge.locationId != null
                    ? (Map) manager.executorsByBridge.get(apiBridge.locationId) : null;
            return executorsByName != null ? new ArrayList<>(executorsByName.values()) : new ArrayList<>();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both flags are cleared before the bridge is disposed of and the WebView destroyed.
        webViewReady = false;
        apiBridge.active = false;
        apiBridge.dispose();
        webView.destroy();
    }
}
