package com.valdaro.xq.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Top-level helpers for the student's multiple-choice evaluation screen: small state readers
// and writers, plus a title label and a selection handler.

private fun readString(state: MutableState<String>): String = state.value

/**
 * intValue reads the count as a primitive, without boxing.
 */
private fun readCount(state: MutableIntState): Int = state.intValue

private fun readSelected(state: MutableState<EvaluativoMultiple?>) = state.value

private fun readCurrent(state: MutableState<com.valdaro.xq.ui.main.EvaluativoMultiple?>) = state.value

private fun readList(state: MutableState<List<com.valdaro.xq.ui.main.EvaluativoMultiple>>) = state.value

private fun readLabel(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNumber(state: MutableState<Int>): Int = state.value

private fun writeNumber(state: MutableState<Int>, value: Int) {
    state.value = value
}

// Label for the start button; wording depends on whether the evaluation was already taken.
@Composable
private fun titleText(current: Boolean, session: EvaluativoMultiple) {
    // The trailing space in each prefix separates it from the title: with titulo "Quiz 1", false
    // gives "Empezar Quiz 1" and true gives "Volver a rendir Quiz 1".
    Text(
        text = (if (current) "Volver a rendir " else "Empezar ") + session.titulo,
    )
}

private fun selectMultiple(
    session: EvaluativoMultiple,
    selected: MutableState<EvaluativoMultiple?>,
) {
    // Replaces any earlier selection, so at most one evaluation is held at a time.
    selected.value = session
}
