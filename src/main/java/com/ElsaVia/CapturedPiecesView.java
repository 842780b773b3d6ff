package com.ElsaVia;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

// CapturedPiecesView is the set of view widgets on the game view
// that displays the quantity of captured black and white pieces
public class CapturedPiecesView {
	
	// parentView refers to the parent GameView
	GameView parentView;
	
	// pieceColorScheme is the color of pieces displayed to the player
	int pieceColorScheme = 0;
	
	// whitePawn stores the image view of a white pawn
	ImageView whitePawn;
	
	// blackPawn stores the image view of a black pawn
	ImageView blackPawn;
	
	// whitePawnCountTextView stores the text field where we render the number
	// of captured white pawns
	TextView whitePawnCountTextView;
	
	// blackPawnCountTextView stores the text field where we render the number
	// of captured black pawns
	TextView blackPawnCountTextView;
	
	// whitePawnCount is the number of captured white pawns
	int whitePawnCount = 0;
	
	// blackPawnCount is the number of captured black pawns
	int blackPawnCount = 0;
	
	// CapturedPiecesView constructor
	public CapturedPiecesView(GameView ParentGameView, int PieceColorScheme) {
		
		// Store the parent game view as a local member
		this.parentView = ParentGameView;
		
		// Store the piece color scheme and (implicitly) the default captured pieces
		// count
		this.pieceColorScheme = PieceColorScheme;
		
		// Initialize the related views on the parent view
		blackPawnCountTextView = (TextView)this.parentView.findViewById(R.id.capturedpiecesblackpawncounttextview);
		// These ids are looked up in the parent GameView, which must already hold them. A missing
		// id leaves a null view that UpdateColorScheme would dereference.
		blackPawn = (ImageView)this.parentView.findViewById(R.id.capturedpiecesblackpawn);
		whitePawnCountTextView = (TextView)this.parentView.findViewById(R.id.capturedpieceswhitepawncounttextview);
		whitePawn = (ImageView)this.parentView.findViewById(R.id.capturedpieceswhitepawn);
		
		// Update all the displays on the view for the
		// piece color scheme
		UpdateColorScheme();
		
		// Because we're just instantiating off a zero state for captured pieces,
		// we want to hide all related views
		UpdateDisplay();
	}
	
	// UpdateColorScheme refreshes the images shown on the captured pieces view
	// for showing the color pieces that the user has chosen to see
	public void UpdateColorScheme() {
		
		// Switch on the piece color scheme value and update the captured
		// pieces representations accordingly
		switch (this.pieceColorScheme) {
			// Scheme 0 shows black pieces as red, 1 shows white pieces as red, and 2 shows plain
			// black and white. Any other value keeps the images from the layout.
			case 0:
			blackPawn.setImageResource(R.drawable.piecered);
			whitePawn.setImageResource(R.drawable.piecewhite);
			break;
			
			case 1:
			blackPawn.setImageResource(R.drawable.pieceblack);
			whitePawn.setImageResource(R.drawable.piecered);
			break;
			
			case 2:
			blackPawn.setImageResource(R.drawable.pieceblack);
			whitePawn.setImageResource(R.drawable.piecewhite);
			break;
		}
	}
	
	// UpdateDisplay refreshes the text fields and image view visibility to
	// represent the current state of whitePawnCount and blackPawnCount
	private void UpdateDisplay() {
		
		// White Pawn
		if (whitePawnCount > 0)
		{
			// The count is only shown for more than one captured piece
			if (whitePawnCount > 1)
			{
				// For example, three captured white pieces show the image with "x3" beside it.
				whitePawnCountTextView.setText("x" + whitePawnCount);
				whitePawnCountTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				whitePawnCountTextView.setVisibility(View.GONE);
			}
			whitePawn.setVisibility(View.VISIBLE);
		}
		else
		{
			whitePawnCountTextView.setVisibility(View.GONE);
			whitePawn.setVisibility(View.GONE);
		}
		
		// Black Pawn
		if (blackPawnCount > 0)
		{
			// The count is only shown for more than one captured piece
			if (blackPawnCount > 1)
			{
				blackPawnCountTextView.setText("x" + blackPawnCount);
				blackPawnCountTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				blackPawnCountTextView.setVisibility(View.GONE);
			}
			blackPawn.setVisibility(View.VISIBLE);
		}
		else
		{
			blackPawnCountTextView.setVisibility(View.GONE);
			blackPawn.setVisibility(View.GONE);
		}
	}
	
	// ClearCapturedPieces() resets the view to a state of no captured pieces
	public void ClearCapturedPieces() {
		
		whitePawnCount = 0;
		blackPawnCount = 0;
		
		// Refresh the display to the new state
		UpdateDisplay();
	}
	
	// AddCapturedPiece updates the related count of captured pieces and
	// reflects that change on the screen
	public void AddCapturedPiece(Piece capturedPiece) {
		// Counted by colour only. Piece type is ignored, so kings and pawns share one count.
		if (capturedPiece.IsBlack)
			blackPawnCount++;
		else
			whitePawnCount++;
			
		// Refresh the display to show the new state
		UpdateDisplay();
	}
	
	// RemoveCapturedPiece updates the related count of captured pieces and
	// reflects that change on the screen 
	public void RemoveCapturedPiece(Piece piece) { 
		// At a count of zero or below, UpdateDisplay hides both the image and the count.
		if (piece.IsBlack)
			blackPawnCount--;
		else
			whitePawnCount--;
		
		// Refresh the display to show the new state
		UpdateDisplay();
	}
}
