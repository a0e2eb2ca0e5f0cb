// Stand-in for Expo modules core's records: a Record's @Field properties are filled from the
// JavaScript object by their names (see AppContext.convert).
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
