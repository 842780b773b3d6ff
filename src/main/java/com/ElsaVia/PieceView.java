/*
 * Shows one Piece as a square image. The custom constructor keeps a reference to the Piece, the
 * width and a colour scheme number, then calls SetPieceType. That method writes the type into the
 * shared Piece, picks a drawable from side, type and scheme, and sizes the view.
 */
package com.ElsaVia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class PieceView extends ImageView {

	private int Width;
	/**
	 * Only 0, 1 and 2 choose an image. Any other value leaves the view's current image unchanged.
	 */
	private int PieceColorScheme;
	public Piece piece;
	
	//board position where this piece was last visible
	public int LastVisibleColumn = -1;
	public int LastVisibleRow = -1;
	
	public PieceView(Context context) {
		super(context);
	}

	public PieceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PieceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * inputPiece must be non-null because SetPieceType reads its fields. The width is truncated,
	 * so 45.7 becomes 45 pixels.
	 */
	public PieceView(Context context, Piece inputPiece, double inputWidth, int pieceColorScheme)
	{
		super(context);
		
		piece = inputPiece;
		Width = (int) inputWidth;
		PieceColorScheme = pieceColorScheme;
		
		SetPieceType(piece.Type);
	}
	
	public void SetPieceType(PieceType pieceType)
	{
		piece.Type = pieceType;
		
		if (piece.IsBlack)
		{
			if (piece.Type == PieceType.Pawn)
			{
				// Scheme 0 draws this side's pawn with the red image, and schemes 1 and 2 use the
				// black image. The other side's branch below mirrors this.
				switch(PieceColorScheme)
				{
					case 0:
						setImageResource(R.drawable.piecered);
						break;
					case 1:
						setImageResource(R.drawable.pieceblack);
						break;
					case 2:
						setImageResource(R.drawable.pieceblack);
						break;
				}
			}
			else if (piece.Type == PieceType.King)
			{
				switch(PieceColorScheme)
				{
					case 0:
						setImageResource(R.drawable.pieceredking);
						break;
					case 1:
						setImageResource(R.drawable.pieceblackking);
						break;
					case 2:
						setImageResource(R.drawable.pieceblackking);
						break;
				}
			}
		}
		else
		{
			if (piece.Type == PieceType.Pawn)
			{
				switch(PieceColorScheme)
				{
					case 0:
						setImageResource(R.drawable.piecewhite);
						break;
					case 1:
						setImageResource(R.drawable.piecered);
						break;
					case 2:
						setImageResource(R.drawable.piecewhite);
						break;
				}
			}
			else if (piece.Type == PieceType.King)
			{
				switch(PieceColorScheme)
				{
					case 0:
						setImageResource(R.drawable.piecewhiteking);
						break;
					case 1:
						setImageResource(R.drawable.pieceredking);
						break;
					case 2:
						setImageResource(R.drawable.piecewhiteking);
						break;
				}
			}
		}
		
		// New square params are set on every call and replace any earlier ones.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.height = Width;
		params.width = Width;
		setLayoutParams(params);
	}
}
