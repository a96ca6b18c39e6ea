/*
 * Declares the Discover tab as a HomeTabFragment labelled "Discover".
 */
package com.valnelia.app

class DiscoverFragment : HomeTabFragment("Discover")
