/*
 * Holds one chat line and converts it to and from a flat text form: toString writes the text and
 * the sender flag, each followed by '&', and GenerateMessageFromValues rebuilds a message from the
 * two split-out values.
 */
package com.ElsaVia;

import android.util.Log;

public class Message {
	public String Text;
	public boolean IsSentByOpponent;

	public Message() { }
	
	public Message(String text, boolean isSentByOpponent) {
		text = text.replaceAll("\n", " ");  //change any newlines to spaces
		text = text.replaceAll("\r", " ");
		Text = text;
		IsSentByOpponent = isSentByOpponent;
	}
	
	/**
	 * For example, text "hi\nthere" sent by the player becomes "hi there&false&".
	 */
	public String toString() {
		String messageString = Text.replaceAll("\n", " ");  //change any newlines to spaces
		messageString = messageString.replaceAll("\r", " ");
		messageString += "&";
		messageString += IsSentByOpponent + "&";
		return messageString;
	}
	
	/**
	 * Wrong-sized input or a failure gives a blank opponent message instead of throwing.
	 */
	public static Message GenerateMessageFromValues(String[] values) {
		if (values == null || values.length != 2)  //should be the text and the sender flag
		{
			Message m = new Message();
			m.Text = " ";
			m.IsSentByOpponent = true;
			return m;
		}
		Message newMessage = new Message();
		try {				
			newMessage.Text = values[0];
			// Only "true", in any letter case, sets the flag; any other value means the player
			// sent it.
			newMessage.IsSentByOpponent = (values[1].compareToIgnoreCase("true") == 0);
		}
		catch (Exception e) {
			Log.e("ElsaVia", e.toString());
			newMessage.Text = " ";
			newMessage.IsSentByOpponent = true;
		}
		
		return newMessage;
	}
}
