/*
 * Holds a titled block of text: a title and its body.
 */
package net.daldetra.android.controller.trail

class TextSection(val title: String, val text: String)
