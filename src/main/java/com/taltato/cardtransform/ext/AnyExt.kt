/*
 * Extension functions convert a value of unknown type to Float, Double, Int or Long, and return
 * null for anything that is not a Float, Int, Long, Double or String. Numbers are widened or
 * narrowed with Kotlin's standard conversions. Strings are parsed with the OrNull parsers, so a
 * string that does not parse gives null instead of throwing.
 */
package com.taltato.cardtransform.ext

fun Any.toFloat(): Float? {
    return when (this) {
        is Float -> {
            this
        }

        is Int -> {
            this.toFloat()
        }

        is Long -> {
            this.toFloat()
        }

        is Double -> {
            this.toFloat()
        }

        is String -> {
            this.toFloatOrNull()
        }

        else -> {
            null
        }
    }
}

fun Any.toDouble(): Double? {
    return when (this) {
        is Float -> {
            this.toDouble()
        }

        is Int -> {
            this.toDouble()
        }

        is Long -> {
            this.toDouble()
        }

        is Double -> {
            this
        }

        is String -> {
            this.toDoubleOrNull()
        }

        else -> {
            null
        }
    }
}

fun Any.toInt(): Int? {
    return when (this) {
        is Float -> {
            // Float and Double inputs truncate toward zero, so 2.9 becomes 2 and -2.9 becomes -2,
            // and NaN becomes 0.
            this.toInt()
        }

        is Int -> {
            this
        }

        is Long -> {
            // Long keeps only its low 32 bits, so 4294967297L becomes 1.
            this.toInt()
        }

        is Double -> {
            this.toInt()
        }

        is String -> {
            // Only whole-number text parses here, so "3.5" gives null rather than 3.
            this.toIntOrNull()
        }

        else -> {
            null
        }
    }
}

fun Any.toLong(): Long? {
    return when (this) {
        is Float -> {
            this.toLong()
        }

        is Int -> {
            this.toLong()
        }

        is Long -> {
            this
        }

        is Double -> {
            this.toLong()
        }

        is String -> {
            this.toLongOrNull()
        }

        else -> {
            null
        }
    }
}
