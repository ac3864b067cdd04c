/*
 * Acts as the MAX host for the adapter under Robolectric, so it can be run by hand against real
 * placements. Host parameter and listener objects are built as proxies that answer fixed getters
 * and record every other call. For each placement it creates an adapter by class name, initializes
 * it with the app_id property, loads a banner, and drains the main looper so the adapter's
 * callbacks run. It then clicks any loaded banner and finally destroys all adapters. Every
 * callback is printed with its placement as a prefix.
 */
package com.applovin.mediation.adapters

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk

import java.lang.reflect.Proxy

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** An object that the host hands in: a getter named in [answers] returns its value; any other call goes to [onCall] as its name and arguments. */
fun <T> hostObject(type: Class<T>, answers: Map<String, Any?> = emptyMap(), onCall: (List<Any?>) -> Unit = {}): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        if (method.name in answers) answers[method.name] else onCall(listOf(method.name, *(args ?: emptyArray()))).let { null }
    })

/** As the host does: the adapter is created by its class name with the host's SDK. */
fun createAdapter(sdk: AppLovinSdk): OdeeoMediationAdapter =
    Class.forName("com.applovin.mediation.adapters.OdeeoMediationAdapter")
        .getConstructor(AppLovinSdk::class.java).newInstance(sdk) as OdeeoMediationAdapter

/**
 * The "app_id" entry is only put in when appId is non-null, so null gives a bundle without the key
 * while "" gives an empty value; SdkInitializationTest expects both to fail the same way. Calls on
 * the completion listener go to onCall.
 */
fun initializeAdapter(adapter: OdeeoMediationAdapter, appId: String?, activity: Activity, onCall: (List<Any?>) -> Unit) {
    val serverParameters = Bundle().apply { if (appId != null) putString("app_id", appId) }
    adapter.initialize(
        hostObject(MaxAdapterInitializationParameters::class.java, mapOf("getServerParameters" to serverParameters)),
        activity,
        hostObject(MaxAdapter.OnCompletionListener::class.java, onCall = onCall)
    )
}

/**
 * The placement id is what getThirdPartyAdPlacementId answers and may be null. Calls on the ad
 * view listener go to onCall.
 */
fun loadBanner(adapter: OdeeoMediationAdapter, placementId: String?, activity: Activity, onCall: (List<Any?>) -> Unit) {
    adapter.loadAdViewAd(
        hostObject(MaxAdapterResponseParameters::class.java, mapOf("getThirdPartyAdPlacementId" to placementId)),
        MaxAdFormat.BANNER,
        activity,
        hostObject(MaxAdViewAdapterListener::class.java, onCall = onCall)
    )
}

/**
 * The start: does the host's part for the adapter under Robolectric and prints what the adapter reports.
 * mvn -q test -Dtest=BannerExample -Dapp_id=YOUR_APP_ID -Dplacements=first,second
 */
@RunWith(RobolectricTestRunner::class)
class BannerExample {
    @Test
    fun run() {
        // Sends android Log output, including the SDK's own log lines, to the console next to the
        // printed callbacks.
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sdk = AppLovinSdk.getInstance(activity)
        // Without the property the key is "", which initialize reports as a missing API key.
        val appId = System.getProperty("app_id", "")
        // "first,second" gives two adapters; with no property, split still gives one empty string,
        // so one adapter runs with a null placement id.
        val adapters = System.getProperty("placements", "").split(",").map { placementId ->
            val calls = mutableListOf<List<Any?>>()
            // Records each call and prints it as, for example, "[first] onAdViewAdClicked()".
            val print = { call: List<Any?> ->
                calls += call
                println("[$placementId] ${call[0]}(${call.drop(1).joinToString()})")
            }
            val adapter = createAdapter(sdk)
            println("[$placementId] adapter version ${adapter.adapterVersion}, SDK version ${adapter.sdkVersion}")
            initializeAdapter(adapter, appId, activity, print)
            loadBanner(adapter, placementId.ifEmpty { null }, activity, print)
            // Load callbacks arrive through the main looper; without this idle, calls would still
            // be empty when searched on the next line.
            shadowOf(Looper.getMainLooper()).idle()
            (calls.find { it[0] == "onAdViewAdLoaded" }?.get(1) as View?)?.performClick()
            // Adapters stay alive until the loop ends, so the first banner keeps playing while the
            // next one loads; the tests expect that second load to fail with AD_DISPLAY_FAILED.
            adapter
        }
        // Destroying an adapter hides its banner, which the tests see as onAdViewAdHidden.
        adapters.forEach { it.onDestroy() }
    }
}
