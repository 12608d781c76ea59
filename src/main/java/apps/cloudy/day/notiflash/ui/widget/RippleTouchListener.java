/*
 * A touch listener that moves a view's background hotspot to the touch point when the chosen
 * action arrives; setHotspot needs API 21.
 */
package apps.cloudy.day.notiflash.ui.widget;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

/**
 * Moves the touched view's background hotspot to the touch point, so its ripple starts there, on
 * the given MotionEvent action (ACTION_UP is where a tap's ripple shows). It never consumes the
 * event.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RippleTouchListener implements View.OnTouchListener {

    private final int action;

    public RippleTouchListener(int action) {
        this.action = action;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Drawable background = view.getBackground();
        // getActionMasked strips the pointer index, so the comparison also works for multi-touch
        // events. A view with no background is skipped.
        if (background != null && event.getActionMasked() == action) {
            background.setHotspot(event.getX(), event.getY());
        }
        // Returning false lets the view still handle the touch, including clicks.
        return false;
    }
}
