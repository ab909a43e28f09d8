package com.galsario.aluma.subscription

import io.reactivex.Observable

interface FeatureFlagProviderInt {
    fun isFeatureAvailable(featureKey: FeatureKey): Observable<Boolean>
    fun isFeatureAvailableForPlan(featureKey: FeatureKey, planKey: PlanKey): Observable<Boolean>
    fun isUserSubscribed(): Observable<Boolean>
    fun getUserSubType(): Observable<PlanKey>
    /**
     * The circle size comes as a FeatureKey name ("CIRCLE_OF_1", "CIRCLE_OF_3" or "CIRCLE_OF_7",
     * or "" with no active plan), which callers compare with FeatureKey's toString().
     */
    fun numberOfCircleUsers(): Observable<String>
    fun isAlertAvailable(): Observable<Boolean>
    fun isUserSubbedAndAcknowledged(): Observable<Boolean>
}
