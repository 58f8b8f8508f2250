// Stand-in for the landscape engine: the engine's name for a spine actor.
package actors

typealias PigActor = skeleton.SpineActor
