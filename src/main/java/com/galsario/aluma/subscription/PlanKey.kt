/*
 * Names the plan tiers that getUserSubType reports and isFeatureAvailableForPlan checks against.
 */
package com.galsario.aluma.subscription

enum class PlanKey {
    BASE,
    PREMIUM,
    PREMIUM_PLUS,
    STRIPE
}
