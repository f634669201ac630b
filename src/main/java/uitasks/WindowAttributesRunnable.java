package uitasks;

import android.view.Window;
import android.view.WindowManager;

/**
 * Window work posted to the UI thread; kind 23 applies the attributes to the window.
 */
public final class WindowAttributesRunnable implements Runnable {

    public final Window window;

    public final int kind;

    public final WindowManager.LayoutParams attributes;

    public WindowAttributesRunnable(Window window, int kind, WindowManager.LayoutParams attributes) {
        this.window = window;
        this.kind = kind;
        this.attributes = attributes;
    }

    @Override
    public void run() {
        if (kind == 23) {
            window.setAttributes(attributes);
        }
    }
}
