// Stand-in for the ad SDK (io.odeeo.sdk), which no registry serves: only what the adapter calls.
package io.odeeo.sdk.common

enum class LogLevel { Debug }

interface SdkInitializationListener {
    fun onInitializationSucceed()
    fun onInitializationFailed(errorCode: Int, errorMessage: String)
}
