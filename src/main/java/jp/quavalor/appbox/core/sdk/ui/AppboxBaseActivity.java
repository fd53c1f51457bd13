/*
 * Turns on the action bar's up button in onCreate and sets its icon from a drawable looked up by
 * name. Pressing that button finishes the activity. Subclasses override isHomeAsUpEnable to turn
 * both off, or homeAsUpIconResourceName to pick another drawable.
 */
package jp.quavalor.appbox.core.sdk.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class AppboxBaseActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isHomeAsUpEnable()) {
			ActionBar actionBar = getSupportActionBar();
			if (null != actionBar) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				try {
					// getIdentifier returns 0 when the app package has no drawable of that name.
					// An exception here is swallowed, so the up button stays enabled with whatever
					// indicator it already had.
					int res = getResources().getIdentifier(homeAsUpIconResourceName(), "drawable", getApplicationContext().getPackageName());
					actionBar.setHomeAsUpIndicator(res);
				} catch (Exception ignored) {
				}
			}
		}
	}

	public boolean isHomeAsUpEnable() { return true;}

	public String homeAsUpIconResourceName() {return "ic_back";}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (isHomeAsUpEnable() && android.R.id.home == item.getItemId()) {
			// The selection still goes on to super after finish.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
