// Stand-in for the landscape engine's task: work that runs, and succeeds or not.
package rs.core.task

open class Task {
    var isSuccess = false
        protected set

    open fun run() {
        isSuccess = true
    }
}
