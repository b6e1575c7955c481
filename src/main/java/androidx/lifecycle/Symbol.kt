package androidx.lifecycle

/** A unique marker object, named by a string. */
class Symbol(val symbol: String)
