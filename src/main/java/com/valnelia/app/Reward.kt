/*
 * Holds one reward's amount, description and kind as strings.
 */
package com.valnelia.app

data class Reward(val amount: String, val description: String, val kind: String)
