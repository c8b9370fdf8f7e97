package ads

enum class AdType {
    Banner,
    Interstitial,
    Rewarded;

    /** 1, 2 and 4: the bit of this type in a manager's enabled types. */
    fun toFlag(): Int = 1 shl ordinal
}
