/*
 * HomeTabFragment subclass created with the argument "My List".
 */
package com.valnelia.app

class MyListFragment : HomeTabFragment("My List")
