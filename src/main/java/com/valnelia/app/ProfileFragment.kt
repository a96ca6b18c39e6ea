/*
 * Profile tab, given the title "My" through HomeTabFragment's constructor.
 */
package com.valnelia.app

class ProfileFragment : HomeTabFragment("My")
