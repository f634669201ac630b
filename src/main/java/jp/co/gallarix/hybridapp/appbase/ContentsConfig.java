/*
 * Parses config.json into three ordered rule lists (status bar, navigation bar and back key) and
 * provides the fallback bar rules. Each rule's optional regex is compiled once. ContentsManager
 * walks a list in order, takes the first rule whose pattern finds a match in the page path, and
 * uses a default rule when none does. A malformed entry or colour makes the constructor throw
 * JSONException, and ContentsManager.readConfig then returns null instead of keeping part of the
 * config.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contents' config.json: system bar and back key rules, each matched by a regular expression
 * against the page's path inside the contents, e.g.
 * {"statusBar": [{"pattern": "^index\\.html", "color": "#1565C0", "style": "dark", "hidden": false,
 * "overlay": false}], "navigationBar": [...], "backKey": [{"pattern": "^index\\.html", "default": true}]}.
 */
public final class ContentsConfig {

    public enum StatusBarStyle {
        LIGHT,
        DARK
    }

    public enum NavigationBarStyle {
        LIGHT,
        DARK
    }

    /**
     * A bar shown or hidden, drawn over the page or not, in a colour with light or dark content.
     */
    public static class BarRule<S> {
        public final Pattern pattern;
        public final boolean overlay;
        public final boolean hidden;
        public final int color;
        public final S style;

        /**
         * Missing keys fall back: overlay and hidden to false, colour to black, style to dark.
         * Only the exact string "light" selects the light style, so "Light" or any other value
         * gives dark.
         */
        BarRule(JSONObject rule, S light, S dark) throws JSONException {
            this.pattern = patternOf(rule);
            this.overlay = rule.optBoolean("overlay");
            this.hidden = rule.optBoolean("hidden");
            String color = rule.optString("color", "#000000");
            try {
                this.color = Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                throw new JSONException("Bad color " + color);
            }
            this.style = "light".equals(rule.optString("style")) ? light : dark;
        }
    }

    public static class StatusBarRule extends BarRule<StatusBarStyle> {
        StatusBarRule(JSONObject rule) throws JSONException {
            super(rule, StatusBarStyle.LIGHT, StatusBarStyle.DARK);
        }
    }

    public static class NavigationBarRule extends BarRule<NavigationBarStyle> {
        NavigationBarRule(JSONObject rule) throws JSONException {
            super(rule, NavigationBarStyle.LIGHT, NavigationBarStyle.DARK);
        }
    }

    public static class BackKeyRule {
        public final Pattern pattern;
        public final boolean useDefault;

        BackKeyRule(JSONObject rule) throws JSONException {
            this.pattern = patternOf(rule);
            this.useDefault = rule.optBoolean("default");
        }
    }

    /**
     * Used where no rule matches: a black bar, shown, not overlaid.
     */
    public static final StatusBarRule DEFAULT_STATUS_BAR_RULE;
    public static final NavigationBarRule DEFAULT_NAVIGATION_BAR_RULE;

    static {
        try {
            // Built from an empty object, so their pattern is null and matches never selects them;
            // they are only returned as the fallback.
            DEFAULT_STATUS_BAR_RULE = new StatusBarRule(new JSONObject());
            DEFAULT_NAVIGATION_BAR_RULE = new NavigationBarRule(new JSONObject());
        } catch (JSONException e) {
            // JSONException is checked, so it must be caught here, even though the empty rule's
            // black colour always parses.
            throw new IllegalStateException(e);
        }
    }

    public final ArrayList<StatusBarRule> statusBarRules = new ArrayList<>();
    public final ArrayList<NavigationBarRule> navigationBarRules = new ArrayList<>();
    public final ArrayList<BackKeyRule> backKeyRules = new ArrayList<>();

    public ContentsConfig(JSONObject json) throws JSONException {
        JSONArray statusBar = json.optJSONArray("statusBar");
        JSONArray navigationBar = json.optJSONArray("navigationBar");
        JSONArray backKey = json.optJSONArray("backKey");
        // A missing array leaves its list empty; an element that is not an object throws
        // JSONException.
        for (int i = 0; statusBar != null && i < statusBar.length(); i++) {
            statusBarRules.add(new StatusBarRule(statusBar.getJSONObject(i)));
        }
        for (int i = 0; navigationBar != null && i < navigationBar.length(); i++) {
            navigationBarRules.add(new NavigationBarRule(navigationBar.getJSONObject(i)));
        }
        for (int i = 0; backKey != null && i < backKey.length(); i++) {
            backKeyRules.add(new BackKeyRule(backKey.getJSONObject(i)));
        }
    }

    static boolean matches(Pattern pattern, String path) {
        // find() searches anywhere in the path, so the pattern "second" matches
        // "dir/second.html?x=1"; use ^ to match from the start. A null pattern or path never
        // matches.
        return pattern != null && path != null && pattern.matcher(path).find();
    }

    private static Pattern patternOf(JSONObject rule) {
        String pattern = rule.optString("pattern", null);
        return pattern != null ? Pattern.compile(pattern) : null;
    }
}
