package net.daldetra.apcore.models

class TrailConditions(val status: TrailConditionStatus, val details: String?, val updatedAt: Long)
