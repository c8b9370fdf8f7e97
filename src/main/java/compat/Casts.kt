package compat

object Casts {

    fun checkCast(value: Any?): Any? = value
}
