package com.galsario.aluma.subscription

import io.reactivex.Observable

interface FeatureFlagProviderInt {
    fun isFeatureAvailable(featureKey: FeatureKey): Observable<Boolean>
    fun isFeatureAvailableForPlan(featureKey: FeatureKey, planKey: PlanKey): Observable<Boolean>
    fun isUserSubscribed(): Observable<Boolean>
    fun getUserSubType(): Observable<PlanKey>
    /**
     * The count arrives as a String, so callers must parse it before any arithmetic.
     */
    fun numberOfCircleUsers(): Observable<String>
    fun isAlertAvailable(): Observable<Boolean>
    fun isUserSubbedAndAcknowledged(): Observable<Boolean>
}
