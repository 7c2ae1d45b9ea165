// What the game's activity does for this code: it sets the bridges and the ads SDK going and
// forwards its lifecycle to them. The game's own activity and native code are not part of this code.
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dratenor.api.DrateNor;
import com.obrelor.App42UserJNI;
import com.obrelor.FacebookLoginJNI;
import com.obrelor.MobileBillingJNI;
import com.obrelor.MultiPlatformJNI;

public class HostActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MultiPlatformJNI.init(this);
		MobileBillingJNI.init(this);
		FacebookLoginJNI.mainActivity = this;
		FacebookLoginJNI.onCreate(savedInstanceState);
		App42UserJNI.initialize();
		DrateNor.initialize(this, System.getProperty("dratenor.secret"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		DrateNor.getInstance().startSession();
		FacebookLoginJNI.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		FacebookLoginJNI.onResume();
	}

	@Override
	protected void onPause() {
		FacebookLoginJNI.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		DrateNor.getInstance().endSession();
		FacebookLoginJNI.onStop();
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FacebookLoginJNI.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FacebookLoginJNI.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		FacebookLoginJNI.onDestroy();
		super.onDestroy();
	}
}
