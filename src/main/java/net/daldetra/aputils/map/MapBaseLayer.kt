/*
 * Two base map styles: terrain or satellite imagery.
 */
package net.daldetra.aputils.map

enum class MapBaseLayer { Terrain, Satellite }
