package ic

import net.daldetra.apcore.models.TrailConditionStatus

class TrailConditions(val status: TrailConditionStatus, val details: String?, val updatedAt: Long)
