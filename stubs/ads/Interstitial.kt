// Stand-in for the ad network's interstitial ad, which is not rebuilt here. It loads nothing from
// any network: it is ready once created, and showing it only logs a placeholder line.
package ads

import android.util.Log

class Interstitial {
    // whether an ad is ready to show
    fun b(): Boolean = true

    // shows the ad
    fun i() {
        Log.i("Interstitial", "placeholder interstitial ad shown")
    }
}
