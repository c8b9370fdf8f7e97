// Decodes nothing: the code hides two log strings behind keys, and they stay hidden. decode
// returns the key's own digits.
package strings

object StringCipher {

    fun decode(key: Long): String = key.toString()
}
