/*
 * Shows the selected-tile image in a square view. The custom constructor truncates the float
 * width, so 52.9 gives 52 pixels per side.
 */
package com.ElsaVia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class SelectedTile extends ImageView
{

	public SelectedTile(Context context) {
		super(context);
	}

	public SelectedTile(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SelectedTile(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectedTile(Context context, float inputWidth)
	{
		super(context);
		
		setImageResource(R.drawable.selectedtile);
		
		// One width sets both sides, which keeps the highlight square.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.width = (int) inputWidth;
		params.height = (int) inputWidth;
		setLayoutParams(params);
	}
}
