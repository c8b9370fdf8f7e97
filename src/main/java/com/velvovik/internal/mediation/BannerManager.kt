/*
 * A plain BaseContentWrapper for banners. MediationManagerImpl keeps one under the key "banner".
 */
package com.velvovik.internal.mediation

import ads.AdType
import com.velvovik.internal.content.BaseContentWrapper
import com.velvovik.internal.impl.MediationManagerImpl

class BannerManager(manager: MediationManagerImpl) : BaseContentWrapper(manager, AdType.Banner)
