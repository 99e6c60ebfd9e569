/*
 * Names each screen the app can show, from onboarding through sign-in to home.
 */
package com.zaldalor.diagnostic

enum class Screen { ONBOARDING, LOGIN, REGISTER, VERIFY_OTP, FORGOT, RESET_PASSWORD, HOME }
