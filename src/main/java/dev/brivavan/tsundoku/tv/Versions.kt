package dev.brivavan.tsundoku.tv

/** Release versions: dotted decimal numbers such as 2026.11.21. */
object Versions {
    private val DOTTED = Regex("\\d+(\\.\\d+)*")

    /** The numbers of a version, or null for anything that isn't dotted decimal numbers. */
    fun parts(v: String): List<Int>? =
        if (DOTTED.matches(v)) v.split('.').map { it.toIntOrNull() ?: return null } else null

    /** True only when both parse and [a] is greater, part by part as numbers. */
    fun newer(a: String, b: String): Boolean {
        val x = parts(a) ?: return false
        val y = parts(b) ?: return false
        for (i in 0 until maxOf(x.size, y.size)) {
            val order = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (order != 0) return order > 0
        }
        return false
    }
}
