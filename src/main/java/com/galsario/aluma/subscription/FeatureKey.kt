/*
 * Lists the features that isFeatureAvailable and isFeatureAvailableForPlan are asked about.
 */
package com.galsario.aluma.subscription

/**
 * key is not a val, so it is not kept; toString() gives the constant name, such as CIRCLE_OF_3.
 */
enum class FeatureKey(key: String) {
    CRISIS_CENTERS("crisis_center"),
    SIRI_VOICE_ACTIVATION("siri_voice_activation"),
    CUSTOM_ALARM_TONES("custom_alarm_tones"),
    DEVICE_UPGRADE("device_upgrade"),
    UNLIMITED_WWM("unlimited_wwm"),
    RESPONSE_CENTER("response_center"),
    CIRCLE_CONFERENCE_CALL("circle_conference_call"),
    CIRCLE_OF_7("circle_of_7"),
    CIRCLE_OF_3("circle_of_3"),
    CIRCLE_OF_1("circle_of_1"),
    LOCATION_TRACKING("location_tracking"),
    EMERGENCY_DISPATCH("emergency_dispatch")
}
