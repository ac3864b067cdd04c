/*
 * Converts an SDK show-failure reason into a MAX adapter error, so another ad already playing
 * counts as a failed display.
 */
package com.applovin.mediation.adapters

import com.applovin.mediation.adapter.MaxAdapterError

import io.odeeo.sdk.displaybanner.listener.ShowFailReason

object ShowFailReasonToMaxAdapterErrorMapper {
    fun map(failReason: ShowFailReason): MaxAdapterError {
        return when (failReason) {
            ShowFailReason.AnotherAdPlaying -> MaxAdapterError.AD_DISPLAY_FAILED
        }
    }
}
