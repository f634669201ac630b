package jp.co.gallarix.hybridapp.appbase;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Keeps the activity's content above the soft keyboard: while the keyboard covers more than a
 * quarter of the window, the content ends where the visible frame ends.
 */
public final class ContentLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final BaseActivity activity;

    public ContentLayoutListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        View content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        int windowHeight = content.getRootView().getHeight();
        int[] location = new int[2];
        content.getLocationInWindow(location);
        int height = windowHeight - visible.bottom > windowHeight / 4
                ? visible.bottom - location[1] : ViewGroup.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams params = content.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            content.requestLayout();
        }
    }
}
