/**
 * Exports greeting to JavaScript callers, returning a hello message naming the caller.
 */
@OptIn(kotlin.js.ExperimentalJsExport::class)
@JsExport
fun greeting(name: String): String = "Hello, $name, from Kotlin"
