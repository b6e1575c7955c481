package coroutine.context

/** A unique marker object, named by a string. */
class Symbol(val symbol: String)
