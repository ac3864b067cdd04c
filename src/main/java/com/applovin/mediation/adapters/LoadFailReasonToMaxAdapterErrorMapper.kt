/*
 * Converts an SDK load-failure reason into a MAX adapter error; the exhaustive when stops
 * compiling if a reason is added.
 */
package com.applovin.mediation.adapters

import com.applovin.mediation.adapter.MaxAdapterError

import io.odeeo.sdk.displaybanner.listener.LoadFailReason

object LoadFailReasonToMaxAdapterErrorMapper {
    fun map(failReason: LoadFailReason): MaxAdapterError {
        return when (failReason) {
            LoadFailReason.NotInitialized -> MaxAdapterError.NOT_INITIALIZED
        }
    }
}
