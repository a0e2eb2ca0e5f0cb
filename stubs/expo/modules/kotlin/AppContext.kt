// Stand-in for Expo modules core's AppContext, the host side of the modules (expo-modules-core is
// not served as a build here). It creates the app's modules from expo-module.config.json, as an
// Expo app names its own module, calls their functions with arguments given as JSON (converted to
// the declared types: objects to Records by their @Field names, numbers to Int, Long or Double,
// null for the optional ones), settles the promise and passes each event on to its listener.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import org.json.JSONArray
import org.json.JSONObject
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KType
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

class AppContext(val reactContext: Context) {
  /** The JavaScript side: every event a module sends reaches it as sent. */
  var eventListener: (name: String, body: Map<String, Any?>?) -> Unit = { _, _ -> }

  val modules: Map<String, Pair<Module, ModuleDefinitionData>> = run {
    val config = javaClass.classLoader!!.getResource("expo-module.config.json").readText()
    val names = JSONObject(config).getJSONObject("android").getJSONArray("modules")
    (0 until names.length()).associate { i ->
      val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      val definition = module.definition()
      definition.name to (module to definition)
    }
  }

  fun callFunction(moduleName: String, functionName: String, args: JSONArray, promise: Promise) {
    try {
      val function = modules.getValue(moduleName).second.functions[functionName]
        ?: throw CodedException("Funkcia $moduleName.$functionName neexistuje")
      val types = function.argTypes
      val values = Array(types.size) { i ->
        if (types[i].classifier == Promise::class) promise else convert(args.opt(i), types[i])
      }
      val result = function.body(values)
      if (types.lastOrNull()?.classifier != Promise::class) promise.resolve(result)
    } catch (e: CodedException) {
      promise.reject(e)
    } catch (e: Exception) {
      promise.reject(CodedException(e.message ?: e.javaClass.simpleName, e))
    }
  }

  fun destroy() = modules.values.forEach { it.second.onDestroy?.invoke() }

  private fun convert(json: Any?, type: KType): Any? {
    if (json == null || json == JSONObject.NULL) {
      if (type.isMarkedNullable) return null
      throw CodedException("Chyba povinny argument typu $type")
    }
    return when (val cls = type.classifier as KClass<*>) {
      String::class -> json as String
      Int::class -> (json as Number).toInt()
      Long::class -> (json as Number).toLong()
      Double::class -> (json as Number).toDouble()
      Boolean::class -> json as Boolean
      List::class -> (json as JSONArray).let { a -> List(a.length()) { convert(a.opt(it), type.arguments[0].type!!) } }
      else -> record(json as JSONObject, cls)
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun record(json: JSONObject, cls: KClass<*>): Any {
    val record = cls.createInstance()
    for (property in cls.memberProperties) {
      if (property.javaField?.isAnnotationPresent(Field::class.java) != true || !json.has(property.name)) continue
      (property as KMutableProperty1<Any, Any?>).set(record, convert(json.opt(property.name), property.returnType))
    }
    return record
  }
}
