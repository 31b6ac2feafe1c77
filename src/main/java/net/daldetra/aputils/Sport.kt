package net.daldetra.aputils

/**
 * The sports the app can be set to. title and description fill the save form; the two labels
 * head a trail's description (featured trails take the first).
 */
enum class Sport(
    val title: String,
    val description: String,
    private val activityLabel: String,
    private val trailLabel: String,
    private val site: String
) {
    Hike("Trails", "hiking trails", "Hiking", "Trail", "hike"),
    Run("Trail Runs", "running trails", "Running", "Route", "run"),
    Bike("Rides", "bike trails", "Riding", "XC", "bike");

    fun getActivityLabel(): String = activityLabel

    fun getTrailLabel(): String = trailLabel

    fun siteUrl(): String = "https://$site.trails.example.org"

    fun siteName(): String = "$site.trails.example.org"
}
