// Stand-in for the ad SDK (io.odeeo.sdk), which no registry serves: only what the adapter calls.
package io.odeeo.sdk.displaybanner.listener

import io.odeeo.sdk.callbackData.AdData
import io.odeeo.sdk.callbackData.ImpressionData

enum class LoadFailReason { NotInitialized }

enum class ShowFailReason { AnotherAdPlaying }

enum class DisplayCloseReason { Removed }

interface DisplayListener {
    fun onLoad(adData: AdData)
    fun onShow()
    fun onShowFailed(failReason: ShowFailReason)
    fun onImpression(adData: ImpressionData)
    fun onClick()
    fun onClose(reason: DisplayCloseReason)
    fun onLoadFailed(failReason: LoadFailReason)
}
