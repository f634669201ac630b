/*
 * An activity that hosts a ContentsFragment showing the installed web contents and keeps the
 * launch mode, pending URL and system bars in step with it. handleIntent turns an intent into a
 * URL and launch mode. At creation the URL waits in pendingUrl until contents exist; later intents
 * hand it to a ready fragment. Showing a URL goes through PauseHandler, which adds or replaces the
 * fragment, or holds the message while paused and replays it in onResume. onStart installs the
 * bundled contents archive through ContentsManager, and the install callbacks then load the URL.
 * Status and navigation bar rules for the current path drive applySystemBars and the inset
 * handling.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.IGooglePlayServicesPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.SecurityProviderUpdateListener;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.INetworkConnectivityPlugin;
import jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity.NetworkConnectivityListener;

public class BaseActivity extends AppCompatActivity implements OnApplyWindowInsetsListener, SecurityProviderUpdateListener, NetworkConnectivityListener {

    /**
     * When true, onStart installs contents directly and skips the security provider step.
     */
    public static boolean contentsReady = false;
    public final MutableLiveData lifecycleData;
    /**
     * Receives TRUE or FALSE from the connectivity callbacks; postValue lets these arrive from any
     * thread.
     */
    public final MutableLiveData networkConnected;
    public ContentsFragment contentsFragment;
    /**
     * Saved as its viewMode number under view_mode and mapped back in onCreate.
     */
    public LaunchMode launchMode;
    public PauseHandler pauseHandler;
    /**
     * URL taken from the launching intent, held until the contents are installed and it can be
     * loaded.
     */
    public String pendingUrl;
    /**
     * These two insets are kept in dp and refreshed on every inset dispatch.
     */
    public float topInsetDp;
    public float bottomInsetDp;
    /**
     * Options from a VIEW_LAUNCHER intent, passed to the next fragment that is shown; every
     * handled intent resets it first.
     */
    public ContentsWebViewOption webViewOption;
    /**
     * Registered on the content view in onCreate and removed in onDestroy.
     */
    public final ContentLayoutListener layoutListener;

    public BaseActivity() {
        this.launchMode = LaunchMode.NORMAL;
        this.pendingUrl = null;
        this.webViewOption = null;
        this.lifecycleData = new MutableLiveData();
        this.layoutListener = new ContentLayoutListener(this);
        this.networkConnected = new MutableLiveData();
    }

    @Override
    public final void onDisconnected() {
        this.networkConnected.postValue(Boolean.FALSE);
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        ContentsManager contentsManager = ContentsManager.InstanceHolder.INSTANCE;
        // The WebView URL is used only once webViewReady is set; before that resolvePath gets
        // null.
        String path = contentsManager.resolvePath((this.contentsFragment == null || !this.contentsFragment.webViewReady) ? null : this.contentsFragment.webView.getUrl());
        final ContentsConfig.StatusBarRule statusBarRule = contentsManager.getStatusBarRule(path);
        final ContentsConfig.NavigationBarRule navigationBarRule = contentsManager.getNavigationBarRule(path);
        final Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        final Insets navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Pixel insets are converted to dp; for example top = 66 px at density 2.75 gives topInsetDp
        // = 24.
        this.topInsetDp = statusBarInsets.top / displayMetrics.density;
        this.bottomInsetDp = navigationBarInsets.bottom / displayMetrics.density;
        // A margin is set only when the status bar does not overlay and the navigation bar does.
        // In that case applySystemBars sets fitsSystemWindows to false, so without the margin the
        // content would be drawn under the status bar. Example: status overlay false, navigation
        // overlay true and top inset 66 px gives a 66 px margin; every other combination gives 0.
        final int topMargin = (statusBarRule.overlay || !navigationBarRule.overlay) ? 0 : statusBarInsets.top;
        final ContentFrameLayout contentFrameLayout = findViewById(android.R.id.content);
        // The cast relies on the content frame's parent being a LinearLayout.
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentFrameLayout.getLayoutParams();
        layoutParams.topMargin = topMargin;
        contentFrameLayout.setLayoutParams(layoutParams);
        // Hands the insets on to the default handling after the margin is set.
        return ViewCompat.onApplyWindowInsets(view, insets);
    }

    @Override
    public final void onConnected() {
        this.networkConnected.postValue(Boolean.TRUE);
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Bound to the main looper, so fragment transactions from its messages run on the UI
        // thread.
        this.pauseHandler = new PauseHandler(getMainLooper());
        // Only a fresh start reads the intent; with fromCreate true the URL goes into pendingUrl.
        // On recreation the saved mode wins instead.
        if (bundle == null) {
            this.handleIntent(this.getIntent(), true);
        }
        LaunchMode launchMode;
        // Numbers 0 to 3 map to the LaunchMode values with that viewMode. Any other saved number
        // throws, so this switch must change along with the enum.
        switch (bundle != null ? bundle.getInt("view_mode", this.launchMode.viewMode) : this.launchMode.viewMode) {
            case 0: {
                launchMode = LaunchMode.NORMAL;
                break;
            }
            case 1: {
                launchMode = LaunchMode.INTERNAL;
                break;
            }
            case 2: {
                launchMode = LaunchMode.LAUNCHER_API;
                break;
            }
            case 3: {
                launchMode = LaunchMode.NOTIFICATION;
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown view mode.");
            }
        }
        this.launchMode = launchMode;
        final View viewById = this.findViewById(android.R.id.content);
        if (viewById != null) {
            final ViewTreeObserver viewTreeObserver = viewById.getViewTreeObserver();
            if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(this.layoutListener);
            }
        }
        // Insets arrive at the decor view and go to onApplyWindowInsets above.
        ViewCompat.setOnApplyWindowInsetsListener(this.getWindow().getDecorView(), this);
        if (bundle == null) {
            // Without installed contents the URL stays in pendingUrl until extraction succeeds and
            // ExtractContentsCallback loads it.
            if (ContentsManager.InstanceHolder.INSTANCE.hasContents(this)) {
                this.loadUrl(this.pendingUrl);
            }
        } else {
            // On recreation the fragment manager restores the fragment itself; it is found by the
            // same class-name tag that showFragment uses.
            final String name = ContentsFragment.class.getName();
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag(name);
            if (fragment instanceof ContentsFragment) {
                this.contentsFragment = (ContentsFragment) fragment;
            }
        }
        // Throws NullPointerException if ApiManager has no instance or if any class spec is null;
        // onPause and onResume repeat this check.
        final ApiManager instance = ApiManager.getInstance();
        Objects.requireNonNull(instance);
        final Iterator<ApiClassSpec> iterator = ApiManager.classSpecs.values().iterator();
        while (iterator.hasNext()) {
            Objects.requireNonNull(iterator.next());
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        final View viewById = this.findViewById(android.R.id.content);
        if (viewById != null) {
            final ViewTreeObserver viewTreeObserver = viewById.getViewTreeObserver();
            if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
                viewTreeObserver.removeOnGlobalLayoutListener(this.layoutListener);
            }
        }
    }

    @Override
    public final boolean onKeyUp(final int keyCode, final KeyEvent keyEvent) {
        if (this.contentsFragment != null) {
            final int action = keyEvent.getAction();
            boolean useDefault = false;
            // Leaving the block through break findRule keeps the first matching rule's useDefault
            // in config order; falling through resets it to false.
            findRule:
            {
                // A matching back key rule decides whether the default handling applies
                if (KeyEvent.ACTION_UP == action && KeyEvent.KEYCODE_BACK == keyEvent.getKeyCode() && this.contentsFragment.webViewReady) {
                    final ContentsFragment contentsFragment = this.contentsFragment;
                    final ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
                    final String path = manager.resolvePath(contentsFragment.webView.getUrl());
                    final ContentsConfig config = manager.config;
                    if (config != null && path != null) {
                        for (final ContentsConfig.BackKeyRule backKeyRule : config.backKeyRules) {
                            if (backKeyRule.pattern != null && backKeyRule.pattern.matcher(path).find()) {
                                useDefault = backKeyRule.useDefault;
                                break findRule;
                            }
                        }
                    }
                }
                useDefault = false;
            }
            // When the default handling does not apply, the key goes to the page as an event if a
            // bridge exists.
            if (!useDefault) {
                final ApiBridge bridge = this.contentsFragment.apiBridge;
                if (bridge != null) {
                    // Other keys fire no event.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK: {
                            bridge.fireEvent("backbutton", null);
                            break;
                        }
                        case KeyEvent.KEYCODE_VOLUME_DOWN: {
                            bridge.fireEvent("volumedownbutton", null);
                            break;
                        }
                        case KeyEvent.KEYCODE_VOLUME_UP: {
                            bridge.fireEvent("volumeupbutton", null);
                            break;
                        }
                        case KeyEvent.KEYCODE_SEARCH: {
                            bridge.fireEvent("searchbutton", null);
                            break;
                        }
                        case KeyEvent.KEYCODE_MENU: {
                            bridge.fireEvent("menubutton", null);
                            break;
                        }
                    }
                }
            }
            // The key is consumed even when no event fired or the bridge is null; only a matching
            // rule with useDefault true, or a missing fragment, reaches super.
            if (!useDefault) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // With fromCreate false, the URL goes to the current fragment only if its WebView is
        // ready.
        this.handleIntent(intent, false);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Set after super, so messages handled from here on are queued instead of shown.
        this.pauseHandler.paused = true;
        final ApiManager instance = ApiManager.getInstance();
        Objects.requireNonNull(instance);
        final Iterator<ApiClassSpec> iterator = ApiManager.classSpecs.values().iterator();
        while (iterator.hasNext()) {
            Objects.requireNonNull(iterator.next());
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // paused is cleared before the replay, so handleMessage shows the resent messages instead
        // of queueing them again.
        this.pauseHandler.paused = false;
        // Queued messages are resent oldest first by taking index 0 each time.
        while (!this.pauseHandler.pendingMessages.isEmpty()) {
            final Message message = (Message) this.pauseHandler.pendingMessages.elementAt(0);
            this.pauseHandler.pendingMessages.removeElementAt(0);
            this.pauseHandler.sendMessage(message);
        }
        final ApiManager instance = ApiManager.getInstance();
        Objects.requireNonNull(instance);
        final Iterator<ApiClassSpec> iterator = ApiManager.classSpecs.values().iterator();
        while (iterator.hasNext()) {
            Objects.requireNonNull(iterator.next());
        }
        // Reapplies the bar rules for the current page, or for null before the WebView is ready.
        this.applySystemBars((this.contentsFragment == null || !this.contentsFragment.webViewReady) ? null : this.contentsFragment.webView.getUrl());
    }

    @Override
    public final void onRestoreInstanceState(final Bundle bundle) {
    }

    @Override
    public final void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the launch mode number is saved; pendingUrl and webViewOption are not.
        bundle.putInt("view_mode", this.launchMode.viewMode);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The listener is added here and removed in onStop, so the connectivity callbacks only
        // arrive while the activity is started.
        final IPluginBase plugin = PluginManager.getInstance().getPlugin("network_connectivity");
        if (plugin instanceof INetworkConnectivityPlugin) {
            ((INetworkConnectivityPlugin) plugin).addListener(this);
        }
        // Without contentsReady and with the Play services plugin present, the plugin is asked to
        // update the security provider with this activity as listener, and contents are not
        // installed here.
        if (BaseActivity.contentsReady) {
            this.extractContents();
        } else {
            final IPluginBase playServicesPlugin = PluginManager.getInstance().getPlugin("google_play_services");
            if (playServicesPlugin instanceof IGooglePlayServicesPlugin) {
                ((IGooglePlayServicesPlugin) playServicesPlugin).updateSecurityProvider(this, this);
            } else {
                this.extractContents();
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        final IPluginBase plugin = PluginManager.getInstance().getPlugin("network_connectivity");
        if (plugin instanceof INetworkConnectivityPlugin) {
            ((INetworkConnectivityPlugin) plugin).removeListener(this);
        }
    }

    @Override
    public final void onTrimMemory(final int level) {
        super.onTrimMemory(level);
        if (this.contentsFragment != null) {
            final ApiBridge bridge = this.contentsFragment.apiBridge;
        }
    }

    public final void extractContents() {
        final ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
        // Does nothing when contents are already present.
        if (!manager.hasContents(this)) {
            final ExtractContentsCallback contentsUpdateCallback = new ExtractContentsCallback(this, manager);
            final ContentsManager.ContentsState errorState = ContentsManager.ContentsState.EXTRACT_ERROR;
            try {
                // The bundled archive is first written to a temp file in the cache directory.
                final File tempFile = File.createTempFile("contents", ".tmp", this.getCacheDir());
                FileUtilities.writeContentsArchive(this, tempFile);
                File contentsFile = null;
                // A temp file that no longer exists after writing counts as a failure.
                if (tempFile.exists()) {
                    contentsFile = tempFile;
                }
                manager.pendingVersion = 12;
                // On failure the temp file is deleted and the state becomes EXTRACT_ERROR. On
                // success the manager keeps the file in tempFile, and ExtractContentsCallback
                // later loads pendingUrl.
                if (contentsFile == null || !manager.installContents(this, contentsFile, contentsUpdateCallback)) {
                    tempFile.delete();
                    manager.setState(errorState);
                } else {
                    manager.tempFile = tempFile;
                }
            } catch (final IOException ex) {
                manager.setState(errorState);
            }
        }
    }

    public final void loadUrl(final String url) {
        final PauseHandler pauseHandler = this.pauseHandler;
        // Message 100 carries the URL, which may be null; showFragment acts only on this code.
        final Message obtainMessage = pauseHandler.obtainMessage(100, url);
        // While paused the message is delayed by 100 ms, and handleMessage queues it if the
        // activity is still paused; otherwise the fragment is shown at once.
        if (pauseHandler.paused) {
            pauseHandler.sendMessageDelayed(obtainMessage, 100L);
        } else {
            pauseHandler.showFragment(obtainMessage);
        }
    }

    public final void handleIntent(final Intent intent, final boolean fromCreate) {
        // A null intent changes nothing, including pendingUrl.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        final Set<String> categories = intent.getCategories();
        final Uri data = intent.getData();
        String url = null;
        String dataUrl;
        if (data != null) {
            dataUrl = data.toString();
        } else {
            dataUrl = null;
        }
        final Bundle extras = intent.getExtras();
        String clickUrl;
        if (extras != null) {
            // From API 33 the value is read as a String, then as a Uri through Api33Helper. Before
            // that, an untyped read accepts either type, and any other type gives null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                clickUrl = extras.getString("native_notification_click_url");
                if (clickUrl == null) {
                    final Uri uri = Api33Helper.getUri(extras);
                    if (uri != null) {
                        clickUrl = uri.toString();
                    }
                }
            } else {
                final Object value = extras.get("native_notification_click_url");
                if (value instanceof String) {
                    clickUrl = (String) value;
                } else if (value instanceof Uri) {
                    clickUrl = value.toString();
                } else {
                    clickUrl = null;
                }
            }
        } else {
            clickUrl = null;
        }
        // The launch option applies only to the intent that carried it.
        this.webViewOption = null;
        // VIEW_INTERNAL and VIEW_LAUNCHER use the data URL and set their launch modes. The
        // notification click action and a MAIN LAUNCHER intent use the click URL without changing
        // the mode. Any other action gives a null URL.
        if ("action.VIEW_INTERNAL".equals(action)) {
            this.launchMode = LaunchMode.INTERNAL;
            url = dataUrl;
        } else if ("action.VIEW_LAUNCHER".equals(action)) {
            this.launchMode = LaunchMode.LAUNCHER_API;
            final Parcelable parcelableExtra = intent.getParcelableExtra("webview_options");
            if (parcelableExtra instanceof ContentsWebViewOption) {
                this.webViewOption = (ContentsWebViewOption) parcelableExtra;
            }
            url = dataUrl;
        } else if ("NATIVE_NOTIFICATION_CLICK_ACTION".equals(action)) {
            url = clickUrl;
        } else if ("android.intent.action.VIEW".equals(action) && categories != null
                && categories.contains("android.intent.category.BROWSABLE")) {
            // Only links using the app's own scheme are opened directly
            if (dataUrl != null) {
                final Uri parsed = Uri.parse(dataUrl);
                final String scheme = BuildConfig.URL_SCHEMES[0];
                if (Objects.equals(parsed.getScheme(), scheme)) {
                    url = dataUrl;
                }
            }
            if (url == null) {
                url = clickUrl;
            }
        } else if ("android.intent.action.MAIN".equals(action) && categories != null
                && categories.contains("android.intent.category.LAUNCHER")) {
            url = clickUrl;
        }
        // Outside onCreate, the URL is dropped when no fragment is ready; otherwise it is stored
        // on the fragment and a FragmentRunnable is posted to the UI thread.
        if (fromCreate) {
            this.pendingUrl = url;
        } else if (this.contentsFragment != null && this.contentsFragment.webViewReady) {
            this.contentsFragment.urlToLoad = url;
            final Activity activity = this.contentsFragment.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new FragmentRunnable(this.contentsFragment, 1));
            }
        }
    }

    public final void updateContents(final File file, final int version, final String url, final ContentsUpdateCallback contentsUpdateCallback) {
        final ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
        // Wraps the caller's callback so that a successful install also loads url.
        final UpdateContentsCallback updateCallback = new UpdateContentsCallback(this, manager, url, contentsUpdateCallback);
        // Set before installContents runs; on success UpdateContentsCallback loads url. While
        // another install runs, installContents refuses and the update fails.
        manager.pendingVersion = version;
        if (!manager.installContents(this, file, updateCallback)) {
            // A refused install is reported through the same wrapper, so the caller's callback
            // gets onFailure.
            updateCallback.onFailure();
        }
    }

    public final void applySystemBars(final String url) {
        final ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
        // url may be null, as onResume passes before the WebView is ready.
        final String path = manager.resolvePath(url);
        final ContentsConfig.StatusBarRule statusBarRule = manager.getStatusBarRule(path);
        final ContentsConfig.NavigationBarRule navigationBarRule = manager.getNavigationBarRule(path);
        final Window window = this.getWindow();
        final View decorView = window.getDecorView();
        // The status bars type goes with the status bar rule and the navigation bars type with the
        // navigation bar rule. For example, a hidden status bar with a shown navigation bar gives
        // shownTypes navigationBars() and hiddenTypes statusBars().
        int hiddenTypes = 0;
        int shownTypes;
        if (!statusBarRule.hidden) {
            // A color is applied only to a bar that is shown.
            window.setStatusBarColor(statusBarRule.color);
            shownTypes = WindowInsetsCompat.Type.statusBars();
        } else {
            hiddenTypes = WindowInsetsCompat.Type.statusBars();
            shownTypes = 0;
        }
        if (!navigationBarRule.hidden) {
            window.setNavigationBarColor(navigationBarRule.color);
            shownTypes |= WindowInsetsCompat.Type.navigationBars();
        } else {
            hiddenTypes |= WindowInsetsCompat.Type.navigationBars();
        }
        // Fits only when neither bar overlays; for example, an overlaying status bar with a normal
        // navigation bar draws edge to edge.
        final boolean fitsSystemWindows = !statusBarRule.overlay && !navigationBarRule.overlay;
        // From API 30 the window flag is used; older versions fall back to the system UI layout
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, fitsSystemWindows);
        } else {
            final int systemUiVisibility = decorView.getSystemUiVisibility();
            // The three layout flags are cleared when the layout fits the system windows, and set
            // otherwise; the other bits are kept.
            final int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(fitsSystemWindows ? (systemUiVisibility & ~layoutFlags) : (systemUiVisibility | layoutFlags));
        }
        final WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, decorView);
        // The two masks never share a type, so hiding after showing affects only the hidden bars.
        insetsController.show(shownTypes);
        insetsController.hide(hiddenTypes);
        // Light bar appearance is turned on only for the LIGHT style and off for every other
        // style.
        insetsController.setAppearanceLightStatusBars(ContentsConfig.StatusBarStyle.LIGHT == statusBarRule.style);
        insetsController.setAppearanceLightNavigationBars(ContentsConfig.NavigationBarStyle.LIGHT == navigationBarRule.style);
        int behavior;
        // With both bars shown the behaviour is by swipe from API 31 and by touch before it;
        // whenever either bar is hidden, transient bars by swipe.
        if (!statusBarRule.hidden && !navigationBarRule.hidden) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                behavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE;
            } else {
                behavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH;
            }
        } else {
            behavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
        }
        insetsController.setSystemBarsBehavior(behavior);
    }

    /**
     * viewMode is the number saved under view_mode; the onCreate switch maps it back.
     */
    public enum LaunchMode {
        NORMAL(0),
        INTERNAL(1),
        LAUNCHER_API(2),
        NOTIFICATION(3);

        public final int viewMode;

        private LaunchMode(final int viewMode) {
            this.viewMode = viewMode;
        }
    }

    // Holds back messages while the activity is paused and replays them on resume
    public class PauseHandler extends Handler {
        /**
         * Holds copies of the messages that arrived while paused, in arrival order.
         */
        public final Vector pendingMessages;
        public boolean paused;

        public PauseHandler(final Looper looper) {
            super(looper);
            this.pendingMessages = new Vector();
            this.paused = false;
        }

        /**
         * A new fragment is built for every message, carrying the URL and the launch option as
         * arguments when they are non-null.
         */
        public final void showFragment(final Message message) {
            if (message.what == 100) {
                final String url = (String) message.obj;
                final ContentsWebViewOption option = BaseActivity.this.webViewOption;
                final ContentsFragment contentsFragment = new ContentsFragment();
                final Bundle arguments = new Bundle();
                if (url != null) {
                    arguments.putString("BUNDLE_KEY_LOAD_URL", url);
                }
                if (option != null) {
                    arguments.putParcelable("BUNDLE_KEY_WEBVIEW_OPTION", option);
                }
                contentsFragment.setArguments(arguments);
                final FragmentTransaction transaction = BaseActivity.this.getSupportFragmentManager().beginTransaction();
                transaction.setReorderingAllowed(true);
                final String name = ContentsFragment.class.getName();
                // The fragment is added when no contents fragment exists yet, and replaces it
                // otherwise.
                if (BaseActivity.this.contentsFragment == null) {
                    transaction.add(android.R.id.content, contentsFragment, name);
                } else {
                    transaction.replace(android.R.id.content, contentsFragment, name);
                }
                transaction.commit();
                // The field is updated at once even though commit runs later, so the next message
                // replaces this fragment.
                BaseActivity.this.contentsFragment = contentsFragment;
            }
        }

        @Override
        public final void handleMessage(final Message message) {
            if (this.paused) {
                // A copy is stored because the Looper recycles the original Message once
                // handleMessage returns.
                final Message copy = new Message();
                copy.copyFrom(message);
                this.pendingMessages.add(copy);
            } else {
                this.showFragment(message);
            }
        }
    }

    /**
     * Install callback for updateContents. On success it tells the caller's callback and loads
     * url; on failure it tells the caller's callback only.
     */
    static class UpdateContentsCallback implements ContentsUpdateCallback {

        public final BaseActivity activity;

        public final ContentsManager manager;

        public final String url;

        public final ContentsUpdateCallback callback;

        public UpdateContentsCallback(BaseActivity activity, ContentsManager manager, String url, ContentsUpdateCallback callback) {
            this.activity = activity;
            this.manager = manager;
            this.url = url;
            this.callback = callback;
        }

        @Override
        public final void onSuccess() {
            // The manager is told first, then the caller's callback, and the URL load comes last.
            this.manager.onContentsInstalled();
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

    /**
     * Install callback for extractContents: on success it loads the URL kept from the launching
     * intent, and on failure it does nothing.
     */
    static class ExtractContentsCallback implements ContentsUpdateCallback {

        public final BaseActivity activity;

        public final ContentsManager manager;

        public ExtractContentsCallback(BaseActivity activity, ContentsManager manager) {
            this.activity = activity;
            this.manager = manager;
        }

        @Override
        public final void onSuccess() {
            // Loads pendingUrl, which may be null when the intent carried no URL.
            this.manager.onContentsInstalled();
            this.activity.loadUrl(this.activity.pendingUrl);
        }

        @Override
        public final void onFailure() {
        }
    }
}
