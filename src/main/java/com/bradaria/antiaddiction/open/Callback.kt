/*
 * Pass-or-fail answer; PayWithUICallback implements it, forwarding onFail to the game.
 */
package com.bradaria.antiaddiction.open

interface Callback {
    fun onPass()
    fun onFail(code: String, message: String)
}
