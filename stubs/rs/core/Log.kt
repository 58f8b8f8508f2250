// Stand-in for the landscape engine's log: prints each line.
package rs.core

fun log(message: String) = println(message)
