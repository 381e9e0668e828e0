// Stand-in for the ad network's interstitial ad, which is not rebuilt here. It loads nothing from
// any network: it is ready once created, and showing it only logs a placeholder line.
package ads

import android.util.Log

class Interstitial {
    fun isLoaded(): Boolean = true

    fun show() {
        Log.i("Interstitial", "placeholder interstitial ad shown")
    }
}
