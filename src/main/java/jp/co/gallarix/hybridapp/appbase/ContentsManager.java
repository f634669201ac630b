package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The installed contents: an archive extracted into files/contents, its version, kept across
 * starts, and its config.json.
 */
public final class ContentsManager {

    public enum ContentsState {
        EXTRACT_ERROR
    }

    /**
     * The folders a page may name as a file's root.
     */
    public enum LocalDirectoryRoot {
        CACHE,
        FILES,
        CONTENTS,
        EXTERNAL_CACHE
    }

    public static final class InstanceHolder {
        public static final ContentsManager INSTANCE = new ContentsManager();
    }

    public static ContentsManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static final String PREFERENCES = "contents";
    private static final String KEY_VERSION = "version";

    public ContentsConfig config;
    /** Version of the installed contents; 0 before the first install. */
    public int contentsVersion;
    /** Version of the contents being installed, recorded by onContentsInstalled. */
    public int pendingVersion;
    /** The copied-out bundled archive, deleted once it is installed. */
    public File tempFile;
    public ContentsState state;
    private Context appContext;
    private final AtomicBoolean installing = new AtomicBoolean();

    /**
     * Reads the installed version and config; called at the app's start.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();
        contentsVersion = preferences().getInt(KEY_VERSION, 0);
        config = readConfig();
    }

    public boolean hasContents(Context context) {
        return contentsVersion > 0 && contentsDirectory(context).isDirectory();
    }

    public void setState(ContentsState state) {
        this.state = state;
    }

    /**
     * Extracts the archive on a worker thread into a fresh folder that then replaces the current
     * contents, so a failed install keeps them. The callback runs on the main thread. False when
     * another install is running.
     */
    public boolean installContents(Context context, File archive, ContentsUpdateCallback callback) {
        if (!installing.compareAndSet(false, true)) {
            return false;
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean installed = extract(archive);
            installing.set(false);
            mainHandler.post(() -> {
                if (installed) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            });
        }, "contents-install").start();
        return true;
    }

    private boolean extract(File archive) {
        File contents = contentsDirectory(appContext);
        File staging = new File(contents.getParentFile(), "contents.new");
        File old = new File(contents.getParentFile(), "contents.old");
        deleteRecursively(staging);
        deleteRecursively(old);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            int entries = 0;
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; entries++) {
                File target = new File(staging, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(zip, out);
                }
            }
            if (entries == 0) {
                throw new IOException("Empty contents archive");
            }
        } catch (IOException e) {
            deleteRecursively(staging);
            return false;
        }
        if ((contents.exists() && !contents.renameTo(old)) || !staging.renameTo(contents)) {
            old.renameTo(contents);
            deleteRecursively(staging);
            return false;
        }
        deleteRecursively(old);
        return true;
    }

    /**
     * Records the installed version and reads the new contents' config.
     */
    public void onContentsInstalled() {
        contentsVersion = pendingVersion;
        preferences().edit().putInt(KEY_VERSION, contentsVersion).apply();
        config = readConfig();
        if (tempFile != null) {
            tempFile.delete();
            tempFile = null;
        }
    }

    private SharedPreferences preferences() {
        return appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private ContentsConfig readConfig() {
        try {
            File file = new File(contentsDirectory(appContext), "config.json");
            return new ContentsConfig(new JSONObject(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * The page's path inside the contents, e.g. "second.html?x=1" for
     * file:///data/.../files/contents/second.html?x=1; null for any other URL.
     */
    public String resolvePath(String url) {
        if (url == null) {
            return null;
        }
        String base = contentsUrl(appContext);
        return url.startsWith(base) ? url.substring(base.length()) : null;
    }

    /**
     * The file URL of the contents folder, ending with a slash.
     */
    public String contentsUrl(Context context) {
        return Uri.fromFile(contentsDirectory(context)) + "/";
    }

    public ContentsConfig.StatusBarRule getStatusBarRule(String path) {
        return match(config != null ? config.statusBarRules : null, path, ContentsConfig.DEFAULT_STATUS_BAR_RULE);
    }

    public ContentsConfig.NavigationBarRule getNavigationBarRule(String path) {
        return match(config != null ? config.navigationBarRules : null, path, ContentsConfig.DEFAULT_NAVIGATION_BAR_RULE);
    }

    /**
     * The first rule whose pattern matches path, or defaultRule.
     */
    private static <R extends ContentsConfig.BarRule<?>> R match(List<R> rules, String path, R defaultRule) {
        if (rules != null) {
            for (R rule : rules) {
                if (ContentsConfig.matches(rule.pattern, path)) {
                    return rule;
                }
            }
        }
        return defaultRule;
    }

    private static File contentsDirectory(Context context) {
        return new File(context.getFilesDir(), "contents");
    }

    private static File rootDirectory(Context context, LocalDirectoryRoot root) {
        switch (root) {
            case CACHE:
                return context.getCacheDir();
            case FILES:
                return context.getFilesDir();
            case CONTENTS:
                return contentsDirectory(context);
            default:
                return context.getExternalCacheDir();
        }
    }

    /**
     * The file at path inside root; without a root, path is a file URI. Null unless the file lies
     * inside one of the four folders.
     */
    public File getFile(Context context, String path, LocalDirectoryRoot root) {
        if (path == null) {
            return null;
        }
        File file;
        if (root != null) {
            File directory = rootDirectory(context, root);
            if (directory == null) {
                return null;
            }
            file = new File(directory, path);
        } else {
            Uri uri = Uri.parse(path);
            if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
                return null;
            }
            file = new File(uri.getPath());
        }
        return getRelativeFile(context, file);
    }

    /**
     * The file as the canonical path inside one of the four folders, or null when it lies
     * outside them.
     */
    public File getRelativeFile(Context context, File file) {
        try {
            File canonical = file.getCanonicalFile();
            for (LocalDirectoryRoot root : LocalDirectoryRoot.values()) {
                File directory = rootDirectory(context, root);
                if (directory != null) {
                    String prefix = directory.getCanonicalPath();
                    String path = canonical.getPath();
                    if (path.equals(prefix) || path.startsWith(prefix + File.separator)) {
                        return canonical;
                    }
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
    }

    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
