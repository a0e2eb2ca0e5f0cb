// Stand-in for Expo modules core's module definition DSL: Name, Events, OnDestroy and
// AsyncFunction, whose parameter types the host reads to convert JavaScript arguments. A function
// whose last parameter is a Promise settles it itself; any other resolves with its return value.
package expo.modules.kotlin.modules

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class AsyncFunctionComponent(val argTypes: List<KType>, val body: (Array<Any?>) -> Any?)

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, AsyncFunctionComponent>,
  val onDestroy: (() -> Unit)?,
)

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private var onDestroy: (() -> Unit)? = null
  @PublishedApi internal val functions = mutableMapOf<String, AsyncFunctionComponent>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) {
    functions[name] = AsyncFunctionComponent(listOf(typeOf<P0>())) { body(it[0] as P0) }
  }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?) {
    functions[name] = AsyncFunctionComponent(listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }
  }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2) -> Any?,
  ) {
    functions[name] = AsyncFunctionComponent(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3) -> Any?,
  ) {
    functions[name] = AsyncFunctionComponent(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6, reified P7> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3, P4, P5, P6, P7) -> Any?,
  ) {
    val types = listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(),
      typeOf<P6>(), typeOf<P7>())
    functions[name] = AsyncFunctionComponent(types) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5, it[6] as P6, it[7] as P7)
    }
  }

  fun build() = ModuleDefinitionData(name, events, functions, onDestroy)
}
