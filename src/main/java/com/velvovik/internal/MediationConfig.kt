package com.velvovik.internal

class MediationConfig {

    var admobAppId: String? = null

    /** Network names in waterfall order. */
    var networks: Array<String> = emptyArray()

    var bannerFloors = FloatArray(0)

    var interstitialFloors = FloatArray(0)

    var rewardedFloors = FloatArray(0)

    /** Not from JSON: set by InternalUtils.readCachedConfig while the cache is fresh. */
    @Transient
    var cacheValid = false

    /** Takes from other each field that this config leaves empty. */
    fun merge(other: MediationConfig) {
        if (admobAppId == null) admobAppId = other.admobAppId
        if (networks.isEmpty()) networks = other.networks
        if (bannerFloors.isEmpty()) bannerFloors = other.bannerFloors
        if (interstitialFloors.isEmpty()) interstitialFloors = other.interstitialFloors
        if (rewardedFloors.isEmpty()) rewardedFloors = other.rewardedFloors
    }
}
