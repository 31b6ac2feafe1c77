/*
 * A marker type with no members, which any class may declare.
 */
package details

interface DetailSummary
