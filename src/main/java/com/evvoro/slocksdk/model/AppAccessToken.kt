/*
 * A mutable holder whose token stays empty until a response fills it.
 */
package com.evvoro.slocksdk.model

/**
 * The app token that /api/v2/app/get_token answers, read from the whole response.
 */
class AppAccessToken {
    var token: String = ""
}
