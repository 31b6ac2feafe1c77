/*
 * Chains puts into the given Bundle and returns that same Bundle from build.
 */
package util

import android.os.Bundle

class BundleBuilder(private val bundle: Bundle) {
    fun putInt(key: String, value: Int): BundleBuilder = apply { bundle.putInt(key, value) }

    fun putBoolean(key: String, value: Boolean): BundleBuilder = apply { bundle.putBoolean(key, value) }

    fun build(): Bundle = bundle
}
