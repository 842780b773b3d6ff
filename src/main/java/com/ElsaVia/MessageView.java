/*
 * Builds one chat bubble from a Message by inflating the messageview layout into itself, showing
 * the text, and picking the background and tail by sender. Opponent messages get the opponent
 * shape and tail, while the player's own use the player shape and tail and are pushed to the
 * right.
 */
package com.ElsaVia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MessageView extends LinearLayout {
	public MessageView(Context context, Message message) {
        super(context);       

        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater)context.getSystemService(inflater);
        // Passing this view with attachToRoot true adds the layout as its children, so the
        // findViewById calls below search it.
        li.inflate(R.layout.messageview, this, true);

        TextView displayBox = (TextView) findViewById(R.id.chatmessage);
        displayBox.setText(message.Text);
        
        View opponentMessageViewTail = findViewById(R.id.opponentmessageviewtail);
        View playerMessageViewTail = findViewById(R.id.playermessageviewtail);
        LinearLayout messageBackgroundLayout = (LinearLayout) findViewById(R.id.messageBackgroundLayout);
        
        // Exactly one tail stays visible, and GONE removes the other from the layout so it leaves
        // no gap.
        if (message.IsSentByOpponent) {
        	messageBackgroundLayout.setBackgroundResource(R.drawable.opponentbackgroundshape);
        	opponentMessageViewTail.setVisibility(View.VISIBLE);
        	playerMessageViewTail.setVisibility(View.GONE);
        }
        else  {
        	messageBackgroundLayout.setBackgroundResource(R.drawable.playerbackgroundshape);
        	opponentMessageViewTail.setVisibility(View.GONE);
        	playerMessageViewTail.setVisibility(View.VISIBLE);
        }
        
        // Wrap-content width with right gravity moves the player's bubble to the right side;
        // opponent bubbles keep their default params.
        if (!message.IsSentByOpponent) {
    		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		params.gravity = Gravity.RIGHT;
    		this.setLayoutParams(params);
        }
	}
	
	/**
	 * Used when inflating from XML, this inflates the same layout but sets no text, background or
	 * tail.
	 */
	public MessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		String inflaterstr = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(inflaterstr);
	    inflater.inflate(R.layout.messageview, this, true);
	}
}
