package jp.co.gallarix.hybridapp.appbase;

/**
 * Work on a ContentsFragment posted to the UI thread; kind 1 loads its urlToLoad.
 */
public final class FragmentRunnable implements Runnable {

    public final ContentsFragment fragment;
    public final int kind;

    public FragmentRunnable(ContentsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1 && fragment.urlToLoad != null) {
            fragment.loadUrl(fragment.urlToLoad);
        }
    }
}
