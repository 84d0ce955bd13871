package org.symetor.radioapp.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The slide menu of activity_container: the first child is the content, the last child the menu,
 * which lies over the content while open.
 */
public class SlideHolder extends FrameLayout {

    public SlideHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getMenu().setVisibility(View.GONE);
    }

    private View getMenu() {
        return getChildAt(getChildCount() - 1);
    }

    public boolean isOpened() {
        return getMenu().getVisibility() == View.VISIBLE;
    }

    public void toggle() {
        getMenu().setVisibility(isOpened() ? View.GONE : View.VISIBLE);
    }
}
