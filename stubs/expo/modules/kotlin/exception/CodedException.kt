// Stand-in for Expo modules core's CodedException: an exception with a code that JavaScript reads,
// made from the class name as Expo does (ProbeFailed -> ERR_PROBE_FAILED).
package expo.modules.kotlin.exception

open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
  val code: String
    get() = "ERR_" + javaClass.simpleName.removeSuffix("Exception")
      .replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").uppercase()
}
