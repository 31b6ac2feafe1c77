/*
 * A contract for something that takes a link string and acts on it.
 */
package links

interface AppLinkProcessor {
    fun processLink(link: String)
}
