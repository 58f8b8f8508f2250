// Stand-in for the landscape engine's short log call.
package rs.core

fun p(message: String) = log(message)
