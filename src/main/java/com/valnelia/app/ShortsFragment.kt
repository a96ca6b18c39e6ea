/*
 * Shorts tab, a HomeTabFragment given the title "Shorts".
 */
package com.valnelia.app

class ShortsFragment : HomeTabFragment("Shorts")
