package rd

class RelativeDateFormatter {
    fun format(time: Long): String = TODO()
}
