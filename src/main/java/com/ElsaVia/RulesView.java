/*
 * Shows the static rules screen from the rulesview layout.
 */
package com.ElsaVia;

import android.app.Activity;
import android.os.Bundle;

public class RulesView  extends Activity 
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
         
        setContentView(R.layout.rulesview);     
	 }
}
