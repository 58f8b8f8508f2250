// Stand-in for the landscape engine's range of whole numbers, both ends included.
package ranges

class IntRange(val start: Int, val end: Int)
