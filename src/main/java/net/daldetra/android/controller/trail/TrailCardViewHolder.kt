/*
 * Binds one trail to a list card: its title, a combined length-and-ascent line, a difficulty icon,
 * a featured badge and the latest conditions. The caller supplies both MeasurementFormatters, so
 * every card built with the same instances formats alike. The child views are looked up once, at
 * construction. bind first passes the item and Realm to bindGem, records the id and fills the
 * views, then ends with bindConditions, which can also be called alone to refresh only the
 * conditions block.
 */
package net.daldetra.android.controller.trail

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.powderproject.android.R
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.TrailConditions
import io.realm.Realm
import net.daldetra.android.widget.TrailGemViewHolder
import net.daldetra.apcore.models.TrailConditionStatus
import net.daldetra.apcore.models.TrailIconHelper
import net.daldetra.apcore.trailConditions
import net.daldetra.aputils.MeasurementFormatter
import net.daldetra.aputils.RelativeDateFormatter

class TrailCardViewHolder(view: View, private val lengthFormatter: MeasurementFormatter, private val elevationFormatter: MeasurementFormatter)
    : TrailGemViewHolder(view) {

    private val titleView = view.findViewById<TextView>(R.id.titleTextView)
    private val lengthView = view.findViewById<TextView>(R.id.lengthTextView)

    private val difficultyView = view.findViewById<ImageView>(R.id.difficultyImageView)
    private val featuredView = view.findViewById<TextView>(R.id.featuredTextView)

    private val conditionsIconView = view.findViewById<ImageView>(R.id.conditionsDetailImageView)
    private val conditionView = view.findViewById<TextView>(R.id.conditionTextView)
    private val conditionDetailView = view.findViewById<TextView>(R.id.conditionDetailTextView)
    private val conditionUpdatedView = view.findViewById<TextView>(R.id.conditionUpdatedTextView)

    /**
     * Set by bind; stays 0 until the first bind.
     */
    private var trailId: Int = 0

    fun bind(item: Trail, position: Int?, realm: Realm) {
        bindGem(item, realm)
        trailId = item.id
        titleView.text = item.title

        // Length keeps up to one fraction digit and ascent none, and both are joined into one line
        // with a '⸳' separator and an 'Ascent' suffix.
        val length: String = lengthFormatter.format(item.length, minFractionDigits = 0, maxFractionDigits = 1)
        val ascent = elevationFormatter.format(item.ascent, true, 0, 0)
        val text = "$length ⸳ $ascent Ascent"
        lengthView.text = text

        val type = TrailIconHelper.getDifficultyType(item)
        val icon = TrailIconHelper.getDifficultyIcon(type)
        difficultyView.setImageResource(icon)

        // Set on both branches, so a badge from an earlier bind never lingers; GONE also frees the
        // badge's space.
        featuredView.visibility = if (item.isFeatured) View.VISIBLE else View.GONE

        val conditions: TrailConditions? = trailConditions(item)
        bindConditions(conditions)
    }

    fun getLengthView(): TextView {
        return lengthView
    }

    fun getTitleView(): TextView {
        return titleView
    }

    /**
     * Both branches set the icon, the label and its colour, replacing whatever an earlier call
     * left; the detail and updated-time texts are written only when conditions exist.
     */
    fun bindConditions(conditions: TrailConditions?) {
        if (conditions != null) {
            // Unlike the other views, this layout is looked up again on each call instead of being
            // cached in a field.
            view.findViewById<RelativeLayout>(R.id.conditionsDetailLayout).visibility = View.VISIBLE
            conditionsIconView.setImageResource(conditions.status.icon)
            conditionView.text = "Conditions: " + conditions.status.title
            val conditionColor = conditions.status.getColor(view.context)
            conditionView.setTextColor(conditionColor)
            conditionDetailView.text = conditions.details
            // A RelativeDateFormatter created on each call formats updatedAt for the updated-time
            // view.
            val dateFormatter = RelativeDateFormatter()
            val timePassed = dateFormatter.format(conditions.updatedAt)
            conditionUpdatedView.text = timePassed
        } else {
            view.findViewById<RelativeLayout>(R.id.conditionsDetailLayout).visibility = View.GONE
            // Without conditions, the icon, label and colour fall back to
            // TrailConditionStatus.Unknown.
            conditionsIconView.setImageResource(TrailConditionStatus.Unknown.icon)
            conditionView.text = "Conditions: " + TrailConditionStatus.Unknown.title
            val conditionColor = TrailConditionStatus.Unknown.getColor(view.context)
            conditionView.setTextColor(conditionColor)
        }
    }
}
