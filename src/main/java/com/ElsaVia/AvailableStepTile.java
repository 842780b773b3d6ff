package com.ElsaVia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

// AvailableStepTile is a tile that is displayed on the game view when
// a particular piece is selected and a step in one of its available moves
// is visually displayed over the board
public class AvailableStepTile extends ImageView {
	
	public Piece piece;
	public Step step;
	public boolean IsActive;
	
	public AvailableStepTile(Context context) {
		super(context);
	}
	
	/**
	 * Builds a square tile one board square in size. tileLength is truncated to whole pixels, so
	 * 62.9 gives a 62 by 62 view.
	 */
	public AvailableStepTile(Context context, float tileLength) {
		super(context);
		
		// Set the Image of this tile and its layout size
		this.setImageResource(R.drawable.availablemove);
		// The WRAP_CONTENT values are replaced by the fixed width and height just below.
		RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParameters.width = (int)tileLength;
        layoutParameters.height = (int)tileLength;
        this.setLayoutParams(layoutParameters);
	}

	public AvailableStepTile(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AvailableStepTile(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
