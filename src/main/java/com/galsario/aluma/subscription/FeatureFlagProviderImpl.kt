/*
 * Answers subscription and feature questions as RxJava Observables built over the subscription
 * rows that SubscriptionsRepo exposes. Each method follows one pattern: inside Observable.create
 * it subscribes to subscriptionsFlowable, scans every emitted list of entities for a qualifying
 * active row, and pushes one result per list, so callers get a fresh value whenever the stored
 * subscriptions change. All methods except isFeatureAvailableForPlan let the "stripeSubscribed"
 * shared preference override the scan with the most permissive answer. Disposing a returned
 * Observable disposes its inner repo subscription through setCancellable.
 */
package com.galsario.aluma.subscription

import android.app.Application
import com.galsario.aluma.KatanaApp
import com.galsario.aluma.repositories.localdb.general_info.SubscriptionsRepo
import com.galsario.aluma.utils.Tools
import io.reactivex.Observable
import timber.log.Timber
import java.util.Locale

internal class FeatureFlagProviderImpl : FeatureFlagProviderInt {

    /**
     * Built once per provider instance from the application context. Every method below subscribes
     * to this same repo's subscriptionsFlowable, and each returned Observable holds its own inner
     * subscription.
     */
    internal val subscriptionRepo = SubscriptionsRepo(KatanaApp.getContext() as Application)

    override fun isFeatureAvailable(featureKey: FeatureKey): Observable<Boolean> {
        // Emits true when any active row's sub_features contains the feature key's name in
        // lowercase, e.g. CIRCLE_OF_3 matches features containing "circle_of_3"; lowercasing
        // follows the device's default locale.
        return Observable.create { emitter ->
            val disposable = subscriptionRepo.subscriptionsFlowable
                .doOnNext {
                    var active = false
                    for (entity in it) {
                        // The null check runs before contains, so rows without features are
                        // skipped before they reach the non-null assertion.
                        if (entity.isSub_active && entity.sub_features != null && entity.sub_features?.contains(
                                featureKey.name.lowercase(Locale.getDefault())
                            )!!
                        ) {
                            active = true
                            break
                        }
                    }

                    // The preference is read on every emission, so changing it only takes effect
                    // the next time the repo emits a list.
                    emitter.onNext(
                        if (Tools.getSharedPreferences(KatanaApp.getContext()).getCustomBoolean("stripeSubscribed")) {
                            true
                        } else {
                            active
                        }
                    )
                }.subscribe()

            // Without this, the repo subscription would stay alive and keep scanning after the
            // caller disposes the returned Observable.
            emitter.setCancellable {
                if (!disposable.isDisposed)
                    disposable.dispose()
            }
        }
    }

    override fun isFeatureAvailableForPlan(
        featureKey: FeatureKey,
        planKey: PlanKey
    ): Observable<Boolean> {
        // Emits true when any active row's sub_enum equals PREMIUM.toString(). The
        // stripeSubscribed preference is not consulted here, so this can emit false where the
        // other methods emit true.
        return Observable.create { emitter ->
            val disposable = subscriptionRepo.subscriptionsFlowable
                .doOnNext {
                    var active = false
                    for (entity in it) {
                        if (entity.isSub_active && entity.sub_enum == PlanKey.PREMIUM.toString()) {
                            active = true
                            break
                        }
                    }
                    emitter.onNext(
                        active
                    )
                }.subscribe()

            emitter.setCancellable {
                if (!disposable.isDisposed)
                    disposable.dispose()
            }
        }
    }

    override fun isUserSubscribed(): Observable<Boolean> {
        return Observable.create { emitter ->
            val disposable = subscriptionRepo.subscriptionsFlowable
                .doOnNext { it ->
                    var active = false
                    for (entity in it) {
                        Timber.d("ENTITY %s %s", entity.sub_name, entity.isSub_active)
                        // An expiration of 0 never counts as subscribed. Otherwise the row must
                        // not have expired, compared in milliseconds at the moment the list is
                        // emitted; a row that expires later is not re-checked until the repo emits
                        // again.
                        if (entity.isSub_active && entity.sub_expiration_date != 0L && entity.sub_expiration_date >= System.currentTimeMillis()) {
                            active = true
                            break
                        }
                    }
                    emitter.onNext(
                        if (Tools.getSharedPreferences(KatanaApp.getContext()).getCustomBoolean("stripeSubscribed")) {
                            true
                        } else {
                            active
                        }
                    )
                }.subscribe()

            emitter.setCancellable {
                if (!disposable.isDisposed)
                    disposable.dispose()
            }
        }
    }

    /**
     * Rows are checked in list order and the first active PREMIUM or PREMIUM_PLUS row decides,
     * e.g. [active PREMIUM_PLUS, active PREMIUM] yields PREMIUM_PLUS. With no such row the result
     * stays BASE.
     */
    override fun getUserSubType(): Observable<PlanKey> {
        return Observable.create { emitter ->
            val disposable = subscriptionRepo.subscriptionsFlowable
                .doOnNext {
                    var type = PlanKey.BASE
                    for (entity in it) {
                        if (entity.isSub_active && entity.sub_enum.equals(PlanKey.PREMIUM.toString())) {
                            type = PlanKey.PREMIUM
                            break
                        } else if (entity.isSub_active && entity.sub_enum.equals(PlanKey.PREMIUM_PLUS.toString())) {
                            type = PlanKey.PREMIUM_PLUS
                            break
                        }
                    }
                    emitter.onNext(
                        if (Tools.getSharedPreferences(KatanaApp.getContext()).getCustomBoolean("stripeSubscribed")) {
                            // STRIPE replaces whatever plan type the scan found when the
                            // preference is set.
                            PlanKey.STRIPE
                        } else {
                            type
                        }
                    )
                }.subscribe()

            emitter.setCancellable {
                if (!disposable.isDisposed)
                    disposable.dispose()
            }
        }
    }

    /**
     * Emits the circle key as a string, or an empty string when no active row has features. For
     * example, [inactive row listing circle_of_7, active row listing circle_of_3] skips the first
     * row and emits CIRCLE_OF_3's string, and an active row whose features name neither circle
     * yields CIRCLE_OF_1.
     */
    override fun numberOfCircleUsers(): Observable<String> {
        return Observable.create { emitter ->
            val disposable = subscriptionRepo.subscriptionsFlowable
                .doOnNext { it ->
                    var type = ""
                    for (entity in it) {
                        // Only the first active subscription with features decides the circle size
                        if (!entity.isSub_active || entity.sub_features == null) {
                            continue
                        }
                        // CIRCLE_OF_7 is tested before CIRCLE_OF_3, so a row listing both yields
                        // CIRCLE_OF_7.
                        if (entity.isSub_active && entity.sub_features != null && entity.sub_features?.contains(
                                FeatureKey.CIRCLE_OF_7.toString().lowercase(Locale.getDefault())
                            )!!
                        ) {
                            type =
                                FeatureKey.CIRCLE_OF_7.toString()
                        } else if (entity.isSub_active && entity.sub_features != null && entity.sub_features?.contains(
                                FeatureKey.CIRCLE_OF_3.toString().lowercase(Locale.getDefault())
                            )!!
                        ) {
                            type =
                                FeatureKey.CIRCLE_OF_3.toString()
                        } else {
                            type = FeatureKey.CIRCLE_OF_1.toString()
                        }
                        // Reached for the first row that passed the skip check, whichever branch
                        // ran, so later rows are never examined.
                        break
                    }
                    emitter.onNext(
                        if (Tools.getSharedPreferences(KatanaApp.getContext()).getCustomBoolean("stripeSubscribed")) {
                            // The preference forces the largest circle no matter what the rows
                            // say.
                            FeatureKey.CIRCLE_OF_7.toString()
                        } else {
                            type
                        }
                    )
                }.subscribe()

            emitter.setCancellable {
                if (!disposable.isDisposed)
                    disposable.dispose()
            }
        }
    }

    /**
     * Any active row qualifies, with no feature, plan or expiration check; an active row whose
     * expiration has passed still emits true.
     */
    override fun isAlertAvailable(): Observable<Boolean> {
        return Observable.create { emitter ->
            val disposable = subscriptionRepo.subscriptionsFlowable
                .doOnNext {
                    var active = false
                    for (entity in it) {
                        if (entity.isSub_active) {
                            active = true
                            break
                        }
                    }
                    emitter.onNext(
                        if (Tools.getSharedPreferences(KatanaApp.getContext()).getCustomBoolean("stripeSubscribed")) {
                            true
                        } else {
                            active
                        }
                    )
                }.subscribe()

            emitter.setCancellable {
                if (!disposable.isDisposed)
                    disposable.dispose()
            }
        }
    }

    /**
     * Uses the same test as isUserSubscribed and also requires isSub_acknowledged, so an active,
     * unexpired but unacknowledged row yields false unless the preference is set.
     */
    override fun isUserSubbedAndAcknowledged(): Observable<Boolean> {
        return Observable.create { emitter ->
            val disposable = subscriptionRepo.subscriptionsFlowable
                .doOnNext { it ->
                    var active = false
                    for (entity in it) {
                        Timber.d("ENTITY %s %s", entity.sub_name, entity.isSub_active)
                        if (
                            entity.isSub_active
                            && entity.isSub_acknowledged
                            && entity.sub_expiration_date != 0L
                            && entity.sub_expiration_date >= System.currentTimeMillis()
                        ) {
                            active = true
                            break
                        }
                    }
                    emitter.onNext(
                        if (Tools.getSharedPreferences(KatanaApp.getContext()).getCustomBoolean("stripeSubscribed")) {
                            true
                        } else {
                            active
                        }
                    )
                }.subscribe()

            emitter.setCancellable {
                if (!disposable.isDisposed)
                    disposable.dispose()
            }
        }
    }

}
