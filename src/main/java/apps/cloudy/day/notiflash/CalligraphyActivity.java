/*
 * Gives subclass activities Calligraphy font wrapping, a shared Handler, and a Mint session opened
 * in onCreate and closed in onDestroy.
 */
package apps.cloudy.day.notiflash;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;

import com.splunk.mint.Mint;

public class CalligraphyActivity extends ActionBarActivity
{
  /**
   * Bound to the Looper of the thread that constructs the activity.
   */
  protected Handler handler = new Handler();

  @Override
  protected void attachBaseContext(Context newBase)
  {
    // Wrapping happens here so views inflated later use Calligraphy fonts.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    Mint.closeSession(this);
  }
}
