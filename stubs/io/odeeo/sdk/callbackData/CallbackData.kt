// Stand-in for the ad SDK (io.odeeo.sdk), which no registry serves: only what the adapter calls.
package io.odeeo.sdk.callbackData

class AdData

class ImpressionData
