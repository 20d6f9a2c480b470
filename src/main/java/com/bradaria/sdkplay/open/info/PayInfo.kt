package com.bradaria.sdkplay.open.info

/** What the game sells: productPrice is in yuan, as text. */
class PayInfo(val product_id: String, val productName: String, val productPrice: String, val payload: String)
