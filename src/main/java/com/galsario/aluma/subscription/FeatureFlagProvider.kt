/*
 * Forwards each subscription and feature-flag query to a FeatureFlagProviderImpl it creates and
 * holds, returning that implementation's Observable unchanged; callers usually reach it through
 * the shared instance.
 */
package com.galsario.aluma.subscription

import io.reactivex.Observable

class FeatureFlagProvider : FeatureFlagProviderInt {

    /**
     * Every method delegates here, and each FeatureFlagProvider built with its constructor gets
     * its own implementation object.
     */
    private val featureFlagImplementation: FeatureFlagProviderInt = FeatureFlagProviderImpl()

    override fun isFeatureAvailable(featureKey: FeatureKey): Observable<Boolean> {
        return featureFlagImplementation.isFeatureAvailable(featureKey)
    }

    override fun isFeatureAvailableForPlan(featureKey: FeatureKey, planKey: PlanKey): Observable<Boolean> {
        return featureFlagImplementation.isFeatureAvailableForPlan(featureKey, planKey)
    }

    override fun isUserSubscribed(): Observable<Boolean> {
        return featureFlagImplementation.isUserSubscribed()
    }

    override fun getUserSubType(): Observable<PlanKey> {
        return featureFlagImplementation.getUserSubType()
    }

    override fun numberOfCircleUsers(): Observable<String> {
        return featureFlagImplementation.numberOfCircleUsers()
    }

    override fun isAlertAvailable(): Observable<Boolean> {
        return featureFlagImplementation.isAlertAvailable()
    }

    override fun isUserSubbedAndAcknowledged(): Observable<Boolean> {
        return featureFlagImplementation.isUserSubbedAndAcknowledged()
    }

    companion object {
        /**
         * Created once, when the companion is first used, so all code that goes through instance
         * shares one delegate.
         */
        val instance = FeatureFlagProvider()
    }
}
