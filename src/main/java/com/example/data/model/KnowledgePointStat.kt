/*
 * Pairs a knowledge point name with a count for per-point statistics.
 */
package com.example.data.model

data class KnowledgePointStat(val knowledgePoint: String, val count: Int)
