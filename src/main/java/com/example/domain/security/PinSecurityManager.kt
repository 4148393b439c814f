/*
 * Stores PINs as salted SHA-256 hex digests and works out a lockout after repeated failures. The
 * caller keeps the salt, hash, failure count and deadline and passes them back in.
 */
package com.example.domain.security

import java.security.MessageDigest
import java.security.SecureRandom

object PinSecurityManager {
    private const val MAX_FAILED_ATTEMPTS = 5
    private const val LOCKOUT_DURATION_MS = 5 * 60 * 1000L // 5 分钟

    fun generateSalt(): String {
        val random = SecureRandom()
        val saltBytes = ByteArray(16)
        random.nextBytes(saltBytes)
        // 16 random bytes become 32 lowercase hex characters.
        return saltBytes.joinToString("") { "%02x".format(it) }
    }

    fun hashPin(pin: String, salt: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Digests the salt, a colon and the PIN as UTF-8, which gives 64 hex characters.
        val input = "$salt:$pin"
        val hashBytes = digest.digest(input.toByteArray())
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    fun verifyPin(pin: String, salt: String, expectedHash: String): Boolean {
        if (expectedHash.isEmpty()) return false
        val computedHash = hashPin(pin, salt)
        // An empty stored hash never matches, and the comparison ignores case.
        return computedHash.equals(expectedHash, ignoreCase = true)
    }

    fun isLockedOut(lockoutUntil: Long): Boolean {
        return System.currentTimeMillis() < lockoutUntil
    }

    fun getRemainingLockoutSeconds(lockoutUntil: Long): Int {
        val now = System.currentTimeMillis()
        val remainingMs = lockoutUntil - now
        return if (remainingMs > 0) (remainingMs / 1000).toInt() else 0
    }

    fun calculateNewLockout(currentAttempts: Int): Pair<Int, Long> {
        val newAttempts = currentAttempts + 1
        return if (newAttempts >= MAX_FAILED_ATTEMPTS) {
            // The fifth failure (4 passed in) and every later one sets a deadline 300,000 ms
            // ahead. Earlier failures return 0, meaning no lockout.
            Pair(newAttempts, System.currentTimeMillis() + LOCKOUT_DURATION_MS)
        } else {
            Pair(newAttempts, 0L)
        }
    }
}
