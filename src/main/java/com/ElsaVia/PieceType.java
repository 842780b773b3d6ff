/*
 * The two piece kinds, coded by Piece as "p" and "k".
 */
package com.ElsaVia;

public enum PieceType
{
	Pawn,
	King
}
