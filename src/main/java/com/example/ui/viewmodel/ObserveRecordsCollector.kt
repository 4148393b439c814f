/*
 * Replaces recentRecords with each emitted list as a whole, so an empty emission clears the shown
 * records.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collector for the answer records Flow.
 */
internal class ObserveRecordsCollector(private val viewModel: TvMainViewModel) : FlowCollector<List<com.example.data.entity.AnswerRecordEntity>> {
    override suspend fun emit(records: List<com.example.data.entity.AnswerRecordEntity>) {
        viewModel._uiState.update { it.copy(recentRecords = records) }
    }
}
