/*
 * Maps every constant of an enum to a value, built by calling value once per constant.
 */
package eve.data.utils

class ValueByEnum<K : Enum<K>, V>(private val map: Map<K, V>) {
    operator fun get(key: K): V = map.getValue(key)

    val values: Collection<V>
        get() = map.values
}

inline fun <reified K : Enum<K>, V> valueByEnum(value: (K) -> V) = ValueByEnum(enumValues<K>().associateWith(value))
