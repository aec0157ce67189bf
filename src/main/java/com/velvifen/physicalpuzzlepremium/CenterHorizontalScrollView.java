/*
 * Makes a horizontal scroll view that centers its single child when the child fits and shows two
 * optional arrow buttons only when the child is wider and can scroll. Each measure pass changes
 * the child's gravity and the buttons' visibility.
 */
package com.velvifen.physicalpuzzlepremium;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;

public class CenterHorizontalScrollView extends HorizontalScrollView {

	public CenterHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CenterHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CenterHorizontalScrollView(Context context) {
		super(context);
	}
	
    /**
     * Set from outside this class and left null when there is no arrow to toggle; a null button is
     * skipped.
     */
    ImageButton btnLeft = null, btnRight = null;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Reset on every measure pass; isScroller reports this value.
		bScroller = false;
		
		if (getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			if (getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
				ViewGroup view = (ViewGroup) getChildAt(0);
				LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();				

				// Fits when the child's measured width is no larger than this view's. Only the
				// CENTER_HORIZONTAL bit is set or cleared, so other gravity bits stay as they
				// were.
				if (view.getMeasuredWidth() <= getMeasuredWidth()) {
					layoutParams.gravity |= Gravity.CENTER_HORIZONTAL;
					if (btnLeft != null) btnLeft.setVisibility(View.INVISIBLE);
					if (btnRight != null) btnRight.setVisibility(View.INVISIBLE);
				} else {
					layoutParams.gravity &= ~Gravity.CENTER_HORIZONTAL;
					if (btnLeft != null) btnLeft.setVisibility(View.VISIBLE);
					if (btnRight != null) btnRight.setVisibility(View.VISIBLE);
				}

				// сохраняем изменения в Layout ScrollView
				view.setLayoutParams(new LayoutParams(layoutParams.width,
						               layoutParams.height, layoutParams.gravity));
			}
		}
	}
	
	boolean bScroller = false;
	public boolean isScroller(){
		return bScroller;
	}	

}
