/*
 * Lets the player choose a rule set, 0 from the casual button or 1 from the forced-jumps button,
 * and returns it as the activity result. When the remember box is ticked, the choice is also saved
 * as text in SettingsDatabase first.
 */
package com.ElsaVia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

public class SelectRulesPreferenceView extends Activity 
{	
	public static final String RULE_PREFERENCE_EXTRA = "rule_preference_extra";
	
	/**
	 * Assigned in onCreate before the listeners that read it on each click are attached.
	 */
	CheckBox rememberRulesPreferenceCheckBox;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.selectrulespreferenceview);
        
        rememberRulesPreferenceCheckBox = (CheckBox)findViewById(R.id.rememberRulesPreferenceCheckBox);
        
        findViewById(R.id.selectCasualRulesButton).setOnClickListener(new View.OnClickListener() 
        { 
 			public void onClick(View v) 
 			{
 				OnRulePreferenceSelected(0);
 			} 
         } );
        
        findViewById(R.id.selectForceJumpsRulesButton).setOnClickListener(new View.OnClickListener() 
        { 
 			public void onClick(View v) 
 			{
 				OnRulePreferenceSelected(1);
 			} 
        } );
	 }
	
	private void OnRulePreferenceSelected(int rulePreference)
 	{
 		//if we should remember the setting, save it to the database
 		if (rememberRulesPreferenceCheckBox.isChecked())
 		{
 			// Opened, written and closed here. The stored text "0" or "1" replaces the "-1"
 			// default that SettingsDatabase reports for an unset value.
 			SettingsDatabase settingsDatabase = new SettingsDatabase(this);
 			settingsDatabase.open();
 			settingsDatabase.putSetting(SettingsDatabase.SETTING_RULES_PREFERENCE, Integer.toString(rulePreference));
 			settingsDatabase.close();
 		}
 		
 		//return the chosen setting as the result of the activity
 		Intent outIntent = new Intent();
 		// The int is returned whether or not it was saved.
 		outIntent.putExtra(RULE_PREFERENCE_EXTRA, rulePreference);
 		setResult(RESULT_OK, outIntent);
 		finish();
 	}
}
