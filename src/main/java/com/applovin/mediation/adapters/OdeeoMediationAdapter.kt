/*
 * Connects AppLovin MAX banner (ad view) requests to the Odeeo SDK's display banner. initialize
 * checks the app_id server parameter, registers an initialization listener, passes on the CCPA
 * do-not-sell flag and starts the SDK only if it is not already running. loadAdViewAd builds a new
 * composite placement id for each load, creates the banner on the main thread, maps Odeeo display
 * callbacks to MAX listener calls, then starts loading. A successful load triggers showAd at once,
 * and MAX receives the view only in onShow. onDestroy cancels the pending job and tears down the
 * ad unit stored under the latest composite id.
 */
package com.applovin.mediation.adapters

import android.app.Activity
import android.util.Log
import android.view.View

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk

import io.odeeo.sdk.OdeeoAdManager
import io.odeeo.sdk.OdeeoSDK
import io.odeeo.sdk.common.LogLevel
import io.odeeo.sdk.common.SdkInitializationListener
import io.odeeo.sdk.callbackData.AdData
import io.odeeo.sdk.callbackData.ImpressionData
import io.odeeo.sdk.displaybanner.listener.DisplayCloseReason
import io.odeeo.sdk.displaybanner.listener.DisplayListener
import io.odeeo.sdk.displaybanner.listener.LoadFailReason
import io.odeeo.sdk.displaybanner.listener.ShowFailReason

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class OdeeoMediationAdapter(
    appLovinSdk: AppLovinSdk
) : MediationAdapterBase(appLovinSdk), MaxAdViewAdapter {
    /**
     * The last placement id from MAX; getCompositePlacementId reads it, so it must be set before
     * that call.
     */
    private var currentPlacementId: String? = null
    /**
     * Id of the latest ad unit only; a second load on the same instance overwrites it, and
     * onDestroy removes only the unit under this id.
     */
    private var compositePlacementId: String? = null
    /**
     * Main dispatcher so banner creation and Odeeo calls run on the UI thread; with SupervisorJob,
     * a failing child does not cancel the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Set inside the load coroutine and handed to MAX in onShow.
     */
    var adView: View? = null
    /**
     * onDestroy cancels this job if the coroutine has not finished yet.
     */
    private var adUnitLoadingJob: Job? = null

    companion object {
        private const val TAG = "ODEEO_ADAPTER"
        private const val MAJOR = 0
        private const val MINOR = 0
        private const val PATCH = 2
        /**
         * Both counters live in the companion, so they are shared by every adapter instance in the
         * process.
         */
        private var adUnitCounter = 0
        private var instanceCounter = 0
    }

    /**
     * Post-increment: the first instance gets 0 and the next gets 1; the value appears only in log
     * prefixes.
     */
    var instanceNumber = instanceCounter++

    init {
        Log.d(TAG, "[AdapterInstance $instanceNumber]: Constructor called - adapter created")
    }

    // Each ad unit gets a unique id made of the placement id and a running counter
    private fun getCompositePlacementId(): String {
        // Post-increment of the shared counter: for placement "abc" the first call gives "abc*0"
        // and the next gives "abc*1", even from another instance.
        return "$currentPlacementId*${adUnitCounter++}"
    }

    /**
     * Exceptions are logged and swallowed, so a consent error never stops initialization.
     */
    private fun handleConsentInfo() {
        try {
            // Handle CCPA
            val isDoNotSell = AppLovinPrivacySettings.isDoNotSell(applicationContext)
            Log.d(TAG, "[AdapterInstance $instanceNumber]: Setting CCPA Do Not Sell: $isDoNotSell")
            OdeeoSDK.setDoNotSell(isDoNotSell)
        } catch (e: Exception) {
            Log.w(TAG, "[AdapterInstance $instanceNumber]: Error handling consent info: ${e.message}")
        }
    }

    override fun initialize(
        parameters: MaxAdapterInitializationParameters?,
        activity: Activity,
        onCompletionListener: MaxAdapter.OnCompletionListener?
    ) {
        Log.d(TAG, "[AdapterInstance $instanceNumber]: Initialize called")
        val apiKey = parameters?.serverParameters?.getString("app_id")
        // A null or empty key fails at once with INITIALIZED_FAILURE, and the SDK is never
        // touched.
        if (apiKey.isNullOrEmpty()) {
            Log.e(TAG, "[AdapterInstance $instanceNumber]: Missing API key in server parameters")
            onCompletionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, "Missing API key in server parameters")
            return
        }

        onCompletionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZING, null)

        val sdkInitializationListener = object : SdkInitializationListener {
            override fun onInitializationSucceed() {
                Log.d(TAG, "[AdapterInstance $instanceNumber]: SDK initialized successfully")
                onCompletionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
            }
            override fun onInitializationFailed(errorCode: Int, errorMessage: String) {
                Log.e(TAG, "[AdapterInstance $instanceNumber]: SDK initialization failed - $errorMessage")
                onCompletionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, errorMessage)
            }
        }
        // Registered before OdeeoSDK.initialize, so this call's completion listener receives the
        // success or failure result.
        OdeeoSDK.setOnInitializationListener(sdkInitializationListener)
        OdeeoSDK.setLogLevel(LogLevel.Debug)

        handleConsentInfo()

        // If the SDK is already initialized, the success method is called directly so the
        // completion listener still gets INITIALIZED_SUCCESS.
        if (!OdeeoSDK.isInitialized()) {
            OdeeoSDK.initialize(activity, apiKey)
        } else {
            sdkInitializationListener.onInitializationSucceed()
        }
    }

    override fun getAdapterVersion(): String {
        return "3.7.0.0.0"
    }

    override fun getSdkVersion(): String {
        return "v3.7.0+477-f618bf57-release"
    }

    override fun loadAdViewAd(parameters: MaxAdapterResponseParameters?, adFormat: MaxAdFormat?, activity: Activity, listener: MaxAdViewAdapterListener?) {
        Log.d(TAG, "[AdapterInstance $instanceNumber]: loadAdViewAd called")
        val placementId = parameters?.thirdPartyAdPlacementId
        // Only null is rejected here, with INVALID_CONFIGURATION.
        if (placementId == null) {
            Log.e(TAG, "[AdapterInstance $instanceNumber]: Missing placement ID")
            listener?.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        // Must come before getCompositePlacementId, which builds the id from this field.
        currentPlacementId = placementId
        val combinedId = getCompositePlacementId()
        compositePlacementId = combinedId

        // The callbacks capture the local combinedId, so they always use this load's id even after
        // the fields change.
        adUnitLoadingJob = scope.launch {
            adView = OdeeoAdManager.createDisplayBannerAd(
                activity,
                combinedId
            )

            OdeeoAdManager.setAdapterInformation(
                placementId = combinedId,
                mediator = "AppLovin MAX",
                mediatorSdkVersion = AppLovinSdk.VERSION,
                adapterVersion = "1.0.0"
            )

            // Per-load flag that onShowFailed uses to choose between a load failure and a display
            // failure.
            var shown = false
            OdeeoAdManager.setDisplayListener(combinedId, object : DisplayListener {
                override fun onLoad(adData: AdData) {
                    Log.d(TAG, "[AdapterInstance $instanceNumber]: Ad loaded successfully")
                    // The banner is shown as soon as it loads; MAX is not told about the load
                    // until onShow.
                    OdeeoAdManager.showAd(combinedId)
                }

                override fun onShow() {
                    Log.d(TAG, "[AdapterInstance $instanceNumber]: Ad prepared to be shown, passing view to MAX SDK")
                    shown = true
                    // Notify listener that ad is loaded (now prepared) and pass the adView
                    listener?.onAdViewAdLoaded(adView)
                }

                override fun onShowFailed(failReason: ShowFailReason) {
                    Log.e(TAG, "[AdapterInstance $instanceNumber]: Ad show failed: $failReason")
                    val maxError = ShowFailReasonToMaxAdapterErrorMapper.map(failReason)
                    // Before onShow, MAX is still waiting for the load result
                    if (shown) listener?.onAdViewAdDisplayFailed(maxError) else listener?.onAdViewAdLoadFailed(maxError)
                }

                // MAX counts the ad as displayed on the impression, not on onShow.
                override fun onImpression(adData: ImpressionData) {
                    Log.d(TAG, "[AdapterInstance $instanceNumber]: Ad impression tracked")
                    // Notify listener that ad is now displayed
                    listener?.onAdViewAdDisplayed()
                }

                override fun onClick() {
                    Log.d(TAG, "[AdapterInstance $instanceNumber]: Ad clicked")
                    listener?.onAdViewAdClicked()
                }

                // Any close reason is reported to MAX the same way, as hidden.
                override fun onClose(reason: DisplayCloseReason) {
                    Log.d(TAG, "[AdapterInstance $instanceNumber]: Ad closed with reason: $reason")
                    listener?.onAdViewAdHidden()
                }

                override fun onLoadFailed(failReason: LoadFailReason) {
                    Log.e(TAG, "[AdapterInstance $instanceNumber]: Ad load failed: $failReason")
                    // The Odeeo reason is converted to a MaxAdapterError by the mapper before it
                    // is passed on.
                    listener?.onAdViewAdLoadFailed(LoadFailReasonToMaxAdapterErrorMapper.map(failReason))
                }
            })
            // Called after setDisplayListener, so the listener is already in place for every load
            // callback.
            OdeeoAdManager.loadAd(combinedId)
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "[AdapterInstance $instanceNumber]: onDestroy called")

        try {
            // Steps run in order: cancel the job, remove and destroy the ad unit, then clear the
            // fields. If any step throws, the error is logged and the remaining steps, including
            // the field resets, are skipped.
            adUnitLoadingJob?.cancel()
            adUnitLoadingJob = null
            compositePlacementId?.let {
                OdeeoAdManager.removeAd(it)
                OdeeoAdManager.destroyAdUnit(it)
            }
            adView = null
            currentPlacementId = null
            compositePlacementId = null
        } catch (e: Exception) {
            Log.e(TAG, "[AdapterInstance $instanceNumber]: Error during destroy: ${e.message}")
        }
    }
}
