/*
 * A class built from a Context, with no members.
 */
package net.daldetra.apcore

import android.content.Context

class TrackInfoAdapter(context: Context)
