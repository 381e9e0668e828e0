/*
 * Holds one interstitial ad, created by initBase and null from getAd until then, and shows a long
 * toast through handleInvalidApp.
 */
package dranonix.reggae.musics

import ads.Interstitial
import android.app.Activity
import android.widget.Toast

// The activity base: sets up the interstitial ad and answers a changed app name or id.
open class BaseActivity : Activity() {
    private var ad: Interstitial? = null

    fun initBase() {
        ad = Interstitial()
    }

    fun getAd(): Interstitial? = ad

    fun handleInvalidApp() {
        Toast.makeText(this, "This copy of the app is not valid.", Toast.LENGTH_LONG).show()
    }
}
