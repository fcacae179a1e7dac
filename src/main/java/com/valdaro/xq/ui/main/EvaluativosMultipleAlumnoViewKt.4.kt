package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle

// This file is an excerpt of a larger Kotlin file. It holds the content of one
// resolution item in the evaluative list, plus small state accessors used by the
// multiple-choice evaluative views. The members below are declared elsewhere and
// are used here:
//
// @Composable fun PuntajeEvaluativoMultiple(multiple: IntentoMultiple)
// fun readResolucionMultiple(state: MutableState<ResolucionMultiple?>): ResolucionMultiple?
// fun readResolucionText(state: MutableState<String?>): String?
// fun readResolucionCount(state: MutableState<Int>): Int
// fun writeResolucionCount(state: MutableState<Int>, value: Int)

@Composable
private fun resolucionEvaluativoItem(
    function: () -> Unit, multiple: EvaluativoMultiple,
    state: MutableState<Int>,
    state1: MutableState<String?>, state2: MutableState<ResolucionMultiple?>,
    lazyItemScope: LazyItemScope
) {
    TextButton(onClick = function) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "volver a la lista de preguntas"
        )
        Text(text = "Lista de preguntas")
    }
    Text(
        text = "Resolución de ${multiple.titulo}",
        style = MaterialTheme.typography.titleLarge
    )
    // An error message takes precedence: while one is set, the retry button shows instead of the
    // progress bar.
    readResolucionText(state1)?.let { str ->
        Text(text = str, color = MaterialTheme.colorScheme.error)
        // Bumping the counter triggers a new load of the resolution
        TextButton(onClick = { writeResolucionCount(state, readResolucionCount(state) + 1) }) {
            // The Text next to the icon already labels the button, so the icon has no content
            // description of its own.
            Icon(imageVector = Icons.Filled.Refresh, contentDescription =  null)
            Text(text = "Volver a intentar")
        }
    } ?: run {
        // The progress bar shows only when there is neither an error nor a loaded resolution, so
        // it counts as the loading state.
        if (readResolucionMultiple(state2) == null)
            LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    // This check is separate from the error branch, so a loaded resolution and an error message
    // both render when both are set.
    readResolucionMultiple(state2)?.also {
        PuntajeEvaluativoMultiple(it.intento)
    }
}

internal fun setAlumnoMessage(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setAlumnoIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun setAlumnoSelected(
    state: MutableState<EvaluativoMultiple?>,
    evaluativoMultiple: EvaluativoMultiple?
) {
    state.value = evaluativoMultiple
}

internal fun setAlumnoEvaluativo(
    state: MutableState<EvaluativoMultiple?>,
    evaluativoMultiple: EvaluativoMultiple?
) {
    state.value = evaluativoMultiple
}

private fun setAlumnoList(
    state: MutableState<List<EvaluativoMultiple>>,
    list: List<EvaluativoMultiple>
) {
    state.value = list
}

private fun setAlumnoText(state: MutableState<String?>, s: String) {
    state.value = s
}

private fun intentoLifecycleState(state: State<Lifecycle.State?>): Lifecycle.State? {
    return state.value
}

private fun setIntentoResult(
    state: MutableState<IntentoMultiple?>,
    intentoMultiple: IntentoMultiple?
) {
    state.value = intentoMultiple
}

/**
 * A null time is allowed and is stored as is, leaving the state with no value.
 */
private fun setIntentoTime(state: MutableState<Long?>, l: Long?) {
    state.value = l
}

private fun setIntentoQuestions(
    state: MutableState<List<PreguntaMultiple>?>,
    list: List<PreguntaMultiple>?
) {
    state.value = list
}

/**
 * This writes the primitive longValue of a MutableLongState, so the Long is not boxed.
 */
private fun setIntentoElapsed(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setIntentoDuration(state: MutableLongState, value: Long) {
    state.longValue = value
}

internal fun setIntentoScore(
    state: MutableState<Pair<String, Int>?>,
    pair: Pair<String, Int>?
) {
    state.value = pair
}

private fun setIntentoTitle(state: MutableState<String?>, s: String) {
    state.value = s
}

private fun writeResolucionMultiple(
    state: MutableState<ResolucionMultiple?>,
    resolucionMultiple: ResolucionMultiple?
) {
    state.value = resolucionMultiple
}

/**
 * This accepts null, so it can clear the message. setAlumnoText only takes a non-null String.
 */
private fun writeResolucionText(state: MutableState<String?>, str: String?) {
    state.value = str
}
