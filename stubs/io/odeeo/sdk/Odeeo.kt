// Stand-in for the ad SDK (io.odeeo.sdk), which no registry serves: only what the adapter calls.
// It serves no ads: a banner is a plain coloured view, and one audio ad plays at a time.
package io.odeeo.sdk

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.View
import io.odeeo.sdk.callbackData.AdData
import io.odeeo.sdk.callbackData.ImpressionData
import io.odeeo.sdk.common.LogLevel
import io.odeeo.sdk.common.SdkInitializationListener
import io.odeeo.sdk.displaybanner.listener.DisplayCloseReason
import io.odeeo.sdk.displaybanner.listener.DisplayListener
import io.odeeo.sdk.displaybanner.listener.LoadFailReason
import io.odeeo.sdk.displaybanner.listener.ShowFailReason

object OdeeoSDK {
    private var listener: SdkInitializationListener? = null
    private var logLevel: LogLevel? = null
    private var doNotSell = false
    private var initialized = false

    fun setOnInitializationListener(listener: SdkInitializationListener) { this.listener = listener }
    fun setLogLevel(logLevel: LogLevel) { this.logLevel = logLevel }
    fun setDoNotSell(doNotSell: Boolean) { this.doNotSell = doNotSell }
    fun isInitialized() = initialized

    fun initialize(activity: Activity, apiKey: String) {
        Log.d("OdeeoSDK", "initialize: logLevel=$logLevel, doNotSell=$doNotSell")
        if (apiKey.isBlank()) {
            listener?.onInitializationFailed(1, "Invalid API key")
            return
        }
        initialized = true
        listener?.onInitializationSucceed()
    }
}

object OdeeoAdManager {
    private class AdUnit {
        var listener: DisplayListener? = null
        var adapterInformation = listOf<String>()
    }

    private val adUnits = mutableMapOf<String, AdUnit>()
    private var playingPlacementId: String? = null

    fun createDisplayBannerAd(activity: Activity, placementId: String): View {
        adUnits[placementId] = AdUnit()
        return View(activity).apply {
            setBackgroundColor(Color.rgb(255, 140, 0))
            setOnClickListener { adUnits[placementId]?.listener?.onClick() }
        }
    }

    fun setAdapterInformation(placementId: String, mediator: String, mediatorSdkVersion: String, adapterVersion: String) {
        adUnits[placementId]?.adapterInformation = listOf(mediator, mediatorSdkVersion, adapterVersion)
    }

    fun setDisplayListener(placementId: String, listener: DisplayListener) {
        adUnits[placementId]?.listener = listener
    }

    fun loadAd(placementId: String) {
        val adUnit = adUnits[placementId] ?: return
        if (!OdeeoSDK.isInitialized()) {
            adUnit.listener?.onLoadFailed(LoadFailReason.NotInitialized)
            return
        }
        adUnit.listener?.onLoad(AdData())
    }

    fun showAd(placementId: String) {
        val listener = adUnits[placementId]?.listener ?: return
        if (playingPlacementId != null && playingPlacementId != placementId) {
            listener.onShowFailed(ShowFailReason.AnotherAdPlaying)
            return
        }
        playingPlacementId = placementId
        listener.onShow()
        listener.onImpression(ImpressionData())
    }

    fun removeAd(placementId: String) {
        if (playingPlacementId != placementId) return
        playingPlacementId = null
        adUnits[placementId]?.listener?.onClose(DisplayCloseReason.Removed)
    }

    fun destroyAdUnit(placementId: String) {
        adUnits.remove(placementId)
    }
}
