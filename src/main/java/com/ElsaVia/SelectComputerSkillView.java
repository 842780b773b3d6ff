/*
 * Offers four skill buttons and hands the tapped one back to the starting activity. Each listener
 * passes its ComputerSkillLevel to OnSkillLevelSelected, which packs it into a result Intent and
 * closes the screen.
 */
package com.ElsaVia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class SelectComputerSkillView extends Activity 
{	
	/**
	 * Key for the chosen level in the result Intent.
	 */
	public static final String COMPUTER_SKILL_EXTRA = "computer_skill_extra";
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.selectcomputerskillview);
        
        findViewById(R.id.selectEasySkillLevelButton).setOnClickListener(new View.OnClickListener() 
        { 
 			public void onClick(View v) 
 			{
 				OnSkillLevelSelected(ComputerSkillLevel.Easy);
 			} 
         } );
        
        findViewById(R.id.selectMediumSkillLevelButton).setOnClickListener(new View.OnClickListener() 
        { 
 			public void onClick(View v) 
 			{
 				OnSkillLevelSelected(ComputerSkillLevel.Medium);
 			} 
        } );
        
        findViewById(R.id.selectHardSkillLevelButton).setOnClickListener(new View.OnClickListener() 
        { 
 			public void onClick(View v) 
 			{
 				OnSkillLevelSelected(ComputerSkillLevel.Hard);
 			} 
        } );
        
        findViewById(R.id.selectProSkillLevelButton).setOnClickListener(new View.OnClickListener() 
        { 
 			public void onClick(View v) 
 			{
 				OnSkillLevelSelected(ComputerSkillLevel.Pro);
 			} 
        } );
	 }
	
	/**
	 * setResult must run before finish so the caller gets RESULT_OK with the level. The enum goes
	 * in as a Serializable extra. Leaving with Back skips this, so the caller gets no level.
	 */
	private void OnSkillLevelSelected(ComputerSkillLevel level)
 	{
 		//return the selected skill level as the result of the activity
 		Intent outIntent = new Intent();
 		outIntent.putExtra(COMPUTER_SKILL_EXTRA, level);
 		setResult(RESULT_OK, outIntent);
 		finish();
 	}
}
