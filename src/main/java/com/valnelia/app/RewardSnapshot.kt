/*
 * Fixed reward data for the rewards page. streak holds seven daily check-in amounts, where index 0
 * is today. general and newcomer pair a display amount, shown as "<amount> Bonus", with a
 * description and a kind that decides filtering and what the Go button does.
 */
package com.valnelia.app

object RewardSnapshot {
    val streak = listOf(30, 30, 50, 30, 30, 60, 90)

    /**
     * Every kind here is in the set allowed without login, so all seven rows always appear.
     */
    val general = listOf(
        Reward("1000+", "Unlock 1000+ Bonus! Play Games for Huge Rewards", "offerwall"),
        Reward("20", "Watch ads to gain more rewards (0/15)", "ad"),
        Reward("1", "Follow us on Facebook to get a reward", "social"),
        Reward("1", "Follow us on TikTok to get a reward", "social"),
        Reward("1", "Follow us on Instagram to get a reward", "social"),
        Reward("1", "Subscribe to us on YouTube to get a reward", "social"),
        Reward("2000", "Invite new friends to gain bonus", "referral"),
    )

    /**
     * Every kind here is outside the set allowed without login, so this list appears only when
     * login is enabled.
     */
    val newcomer = listOf(
        Reward("2", "Add Widget to Home Screen", "server"),
        Reward("10", "Log in with your Email/FB/Google account", "account"),
        Reward("10", "If you allow notifications, you'll get some bonus", "server"),
        Reward("15", "Leave your email address", "account"),
    )
}
