package net.daldetra.android

/** The screens, as analytics names them. */
enum class APScreen {
    Home, AccountTab, About, AboutInfo, Settings, Feedback, HelpfulTips, Checkins, SignIn, EmailSignIn,
    Login, RecordTab, NearbyTrails
}
