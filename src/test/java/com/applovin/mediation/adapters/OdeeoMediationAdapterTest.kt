/*
 * Tests banner loading on an SDK that is already initialized. Each load creates, initializes and
 * registers a fresh adapter, and results are checked after the main looper has run. Only one
 * banner may play at a time, so destroyAdapters releases every adapter after each test; otherwise
 * a banner left playing would make later loads fail.
 */
package com.applovin.mediation.adapters

import android.app.Activity
import android.os.Looper
import android.view.View

import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.sdk.AppLovinSdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Banners on an initialized SDK; SdkInitializationTest covers the SDK before and during initialize. */
@RunWith(RobolectricTestRunner::class)
class OdeeoMediationAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val adapters = mutableListOf<OdeeoMediationAdapter>()

    /**
     * Returns only the load listener's calls, which fill in later as the main looper runs. The
     * completion calls from initialize are dropped.
     */
    private fun load(placementId: String?): List<List<Any?>> {
        val adapter = createAdapter(AppLovinSdk.getInstance(activity)).also { adapters += it }
        // "app" is a non-blank key, so initialize succeeds.
        initializeAdapter(adapter, "app", activity) {}
        val calls = mutableListOf<List<Any?>>()
        loadBanner(adapter, placementId, activity) { calls += it }
        return calls
    }

    private fun runMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun destroyAdapters() = adapters.forEach { it.onDestroy() }

    @Test
    fun loadShowsBannerAndReportsTaps() {
        val calls = load("banner")
        runMainLooper()
        assertEquals(listOf("onAdViewAdLoaded", "onAdViewAdDisplayed"), calls.map { it[0] })
        (calls[0][1] as View).performClick()
        assertEquals(listOf("onAdViewAdClicked"), calls.last())
        // A null placement id fails before any looper run, so the list is already complete when
        // load returns.
        assertEquals(listOf(listOf("onAdViewAdLoadFailed", MaxAdapterError.INVALID_CONFIGURATION)), load(null))
    }

    @Test
    fun secondBannerWhileOnePlaysFailsToLoad() {
        // Both loads run in the same idle: first shows and takes the playing slot, so second is
        // refused.
        load("first")
        val second = load("second")
        runMainLooper()
        assertEquals(listOf(listOf("onAdViewAdLoadFailed", MaxAdapterError.AD_DISPLAY_FAILED)), second)
    }

    @Test
    fun destroyHidesBannerFreesPlayingSlotAndCancelsPendingLoad() {
        val first = load("first")
        runMainLooper()
        adapters[0].onDestroy()
        // The hide is checked before the looper runs, so it is reported during onDestroy itself.
        assertEquals(listOf("onAdViewAdHidden"), first.last())
        // Destroying first freed the playing slot, so this load succeeds.
        val next = load("next")
        runMainLooper()
        assertEquals("onAdViewAdLoaded", next[0][0])

        // This adapter is destroyed before its queued load runs, so it must report nothing at all.
        val pending = load("pending")
        adapters.last().onDestroy()
        runMainLooper()
        assertEquals(emptyList<List<Any?>>(), pending)
    }
}
