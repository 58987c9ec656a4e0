package dev.brivavan.tsundoku.tv

/** The app's form: which file of a release is this app's. [id] is the key in the release's files. */
enum class Form(val id: String) {
    TV("tv"),
}
