/*
 * Walks one adapter setup through the SDK's whole initialization life in a single test, because
 * the SDK's initialized state can't be reset. A load before any initialize must fail with
 * NOT_INITIALIZED. A null or empty key fails at once without reaching the SDK. A blank key gets
 * INITIALIZING and then the SDK's own rejection. After do-not-sell is set, "app" succeeds twice.
 * The SDK log lines prove how many times the SDK's initialize was actually called.
 */
package com.applovin.mediation.adapters

import android.app.Activity
import android.os.Looper

import com.applovin.mediation.adapter.MaxAdapter.InitializationStatus.INITIALIZED_FAILURE
import com.applovin.mediation.adapter.MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS
import com.applovin.mediation.adapter.MaxAdapter.InitializationStatus.INITIALIZING
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Starts on an SDK not yet initialized: surefire runs each test class in a JVM of its own. */
@RunWith(RobolectricTestRunner::class)
class SdkInitializationTest {
    @Test
    fun loadFailsUntilInitializeSucceedsOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sdk = AppLovinSdk.getInstance(activity)
        // Each call uses a fresh adapter and returns only its completion calls.
        fun initialize(appId: String?) =
            mutableListOf<List<Any?>>().also { calls -> initializeAdapter(createAdapter(sdk), appId, activity) { calls += it } }

        val loadCalls = mutableListOf<List<Any?>>()
        // The SDK is not initialized yet, so its NotInitialized reason reaches the host through
        // the mapper as NOT_INITIALIZED.
        loadBanner(createAdapter(sdk), "banner", activity) { loadCalls += it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(listOf("onAdViewAdLoadFailed", MaxAdapterError.NOT_INITIALIZED)), loadCalls)

        // These calls write no SDK log line, so the adapter rejects them without calling the SDK.
        val missingKey = listOf(listOf("onCompletion", INITIALIZED_FAILURE, "Missing API key in server parameters"))
        assertEquals(missingKey, initialize(null))
        assertEquals(missingKey, initialize(""))
        val initializing = listOf("onCompletion", INITIALIZING, null)
        // " " is not empty, so it passes the adapter's own check and reaches the SDK, whose
        // isBlank check rejects it. This is the first logged call, with doNotSell=false.
        assertEquals(listOf(initializing, listOf("onCompletion", INITIALIZED_FAILURE, "Invalid API key")), initialize(" "))

        // Set before the first successful call, so that call's log line shows doNotSell=true.
        AppLovinPrivacySettings.setDoNotSell(true, activity)
        val success = listOf(initializing, listOf("onCompletion", INITIALIZED_SUCCESS, null))
        assertEquals(success, initialize("app"))
        // A new adapter gets the same callbacks, but no third log line appears, so the SDK is not
        // initialized again.
        assertEquals(success, initialize("app"))
        val sdkInitializeLogs = ShadowLog.getLogsForTag("OdeeoSDK").map { it.msg }
        assertEquals(listOf("initialize: logLevel=Debug, doNotSell=false", "initialize: logLevel=Debug, doNotSell=true"), sdkInitializeLogs)
    }
}
