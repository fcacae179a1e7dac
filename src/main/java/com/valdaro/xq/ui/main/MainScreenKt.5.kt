/*
 * Runs a one-student-at-a-time attendance pass for a single date, reading its position and marks
 * from state the caller owns. The caller passes index, the student shown now, alongside
 * currentIndex, the MutableState that the Anterior, Siguiente and Revisar buttons write. It also
 * passes finished and attendanceMap, which map session marks by student id. Moving between
 * students happens here, while marking, saving and going back are handed out through
 * onStatusChange, onMark and onBack. The page stacks a header with progress, a middle area and a
 * bottom action area. Whether currentRecord is null and whether finished is set decide which
 * middle and bottom content appears.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.ui.theme.Exito
import com.valdaro.xq.ui.theme.Nandu100
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu900
import com.valdaro.xq.ui.theme.Nandu950

/*
 * Body of the take-attendance screen, laid out inside its BoxWithConstraints:
 * the date header and progress bar, the current student (or the summary of
 * present, absent and justified marks once finished) and the action buttons.
 */
@Composable
private fun BoxWithConstraintsScope.TakeAttendanceMinimalScreenContent(
    students: List<AlumnoRecord>,
    index: Int,
    onBack: (Map<String, String>) -> Unit,
    attendanceMap: MutableState<Map<String, String>>,
    onSurfaceClick: () -> Unit,
    isToday: Boolean,
    dateLabel: String,
    finished: MutableState<Boolean>,
    dashboardState: XqDashboardState,
    currentRecord: AlumnoRecord?,
    dateKey: String,
    currentIndex: MutableState<Int>,
    onMark: (String, String, Map<String, String>) -> Unit,
    onStatusChange: (String) -> Unit,
) {
    // The column is capped at 720dp wide and given at least the box's maxHeight, so SpaceBetween
    // pins the header to the top and the buttons to the bottom on tall screens. verticalScroll
    // still lets the content run past the screen on short ones.
    Column(
        modifier = Modifier
            .widthIn(max = 720.dp)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .heightIn(min = maxHeight)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back passes the current session marks to onBack rather than dropping them here.
                TextButton(onClick = { onBack(attendanceMap.value) }) {
                    Text(
                        text = "← Atrás",
                        color = Nandu900,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }

                // Tapping the date pill calls onSurfaceClick. The label gains "(Hoy)" only when
                // isToday is true.
                Surface(
                    modifier = Modifier
                        .border(1.dp, Nandu200, RoundedCornerShape(999.dp))
                        .clickable(onClick = onSurfaceClick),
                    shape = RoundedCornerShape(999.dp),
                    color = Nandu50,
                ) {
                    Text(
                        text = if (isToday) "📅 $dateLabel (Hoy)" else "📅 $dateLabel",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Nandu950,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }

                // The counter is 1-based: index 0 of 25 students reads "1 / 25". An empty list
                // shows "0 / 0" instead of "1 / 0".
                Text(
                    text = if (students.isEmpty()) "0 / 0" else "${index + 1} / ${students.size}",
                    color = Nandu700,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Leaves a gap between the navigation row and the progress bar.
            Spacer(modifier = Modifier.height(8.dp))
            // An empty list gives 0, which avoids dividing by a zero size, and finished forces a
            // full bar. Otherwise the current student counts as done, so index 4 of 20 gives 5/20
            // = 0.25, and the last student already shows a full bar before finishing.
            val progress = when {
                students.isEmpty() -> 0f
                finished.value -> 1f
                else -> (index + 1).toFloat() / students.size
            }
            // The progress lambda returns the fraction computed above for this composition.
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(999.dp)),
                color = Nandu600,
                trackColor = Nandu100,
            )
        }

        // This middle column is centered in both directions and sits between the header and the
        // action buttons.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Shows the active division and subject from the dashboard state, joined by a middle
            // dot.
            Text(
                text = "${dashboardState.activeDivision} · ${dashboardState.activeMateria}",
                color = Nandu700,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(14.dp))

            // The branch order matters. A null currentRecord is checked before finished, so a
            // course with no students shows the empty message even if finished is true.
            when {
                currentRecord == null -> {
                    Text(
                        text = "No hay alumnos en este curso",
                        color = Nandu900,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
                finished.value -> {
                    // The counts tally only this session's map. A mark stored on a record for
                    // dateKey that was not marked again here is not counted. For example, the map
                    // {a:P, b:P, c:AJ} gives 2 present, 0 absent and 1 justified. Any value other
                    // than these three codes is counted in none of them.
                    val marks = attendanceMap.value
                    val presentCount = marks.values.count { it == "P" }
                    val absentCount = marks.values.count { it == "A" }
                    val justifiedCount = marks.values.count { it == "AJ" }

                    // This heading replaces the student name once the pass is finished.
                    Text(
                        text = "Asistencia completa",
                        color = Nandu950,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Fecha: $dateLabel",
                        color = Nandu700,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // The card lays the three totals side by side, each colored like the button
                    // that sets that mark.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, Nandu200, RoundedCornerShape(12.dp)),
                        colors = CardDefaults.cardColors(containerColor = Nandu50),
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    text = presentCount.toString(),
                                    color = Exito,
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                )
                                Text(
                                    text = "Presentes",
                                    color = Nandu900,
                                    fontSize = 12.sp,
                                )
                            }
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    text = absentCount.toString(),
                                    color = Color(0xFFDC2626),
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                )
                                Text(
                                    text = "Ausentes",
                                    color = Nandu900,
                                    fontSize = 12.sp,
                                )
                            }
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    text = justifiedCount.toString(),
                                    color = Color(0xFFD97706),
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                )
                                Text(
                                    text = "Justif.",
                                    color = Nandu900,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                }
                else -> {
                    // The null case is handled above, so currentRecord is smart-cast to non-null
                    // in this branch.
                    val alumno = currentRecord
                    Text(
                        text = alumno.nombre,
                        color = Nandu950,
                        fontSize = 27.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                        lineHeight = 33.sp,
                    )

                    // A mark taken in this session wins over the one already stored for the date
                    val intent = attendanceMap.value[alumno.id] ?: alumno.asistenciaPorFecha[dateKey]
                    // A missing or blank mark hides the status chip entirely, so an unmarked
                    // student shows only the name.
                    if (!intent.isNullOrBlank()) {
                        Spacer(modifier = Modifier.height(12.dp))
                        // Any mark other than "P" or "A", including "AJ", takes the same color as
                        // the Justificada button.
                        val statusColor = when (intent) {
                            "P" -> Exito
                            "A" -> Color(0xFFDC2626)
                            else -> Color(0xFFD97706)
                        }
                        Surface(
                            modifier = Modifier.border(1.dp, statusColor, RoundedCornerShape(999.dp)),
                            shape = RoundedCornerShape(999.dp),
                            color = statusColor.copy(alpha = 0.12f),
                        ) {
                            // The chip shows the raw mark code, for example "Estado: AJ".
                            Text(
                                text = "Estado: $intent",
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                                color = statusColor,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Marking controls show only while there is a current student and the pass is not
            // finished. Once finished, the Revisar and Guardar row replaces them. With no
            // students, this bottom column stays empty.
            if (currentRecord != null && !finished.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Anterior is disabled at index 0 and also checks index in onClick, so
                    // currentIndex never goes below zero.
                    TextButton(
                        onClick = {
                            if (index > 0) {
                                currentIndex.value = index - 1
                            }
                        },
                        enabled = index > 0,
                    ) {
                        Text(
                            text = "Anterior",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    // This save shortcut appears once this session holds at least one mark, and it
                    // shows how many students are marked. It calls the same onMark as the final
                    // Guardar asistencia button, so marks can be saved partway through.
                    if (attendanceMap.value.isNotEmpty()) {
                        TextButton(onClick = { onMark(dateKey, dateLabel, attendanceMap.value) }) {
                            Text(
                                text = "💾 Guardar (${attendanceMap.value.size})",
                                color = Color(0xFFD97706),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }

                    // Siguiente moves forward until the last student. On the last one it sets
                    // finished instead of stepping past the list, which switches the middle area
                    // to the summary and the bottom area to Revisar and Guardar. It does not
                    // require a mark first, so students can be skipped.
                    TextButton(
                        onClick = {
                            if (index < students.size - 1) {
                                currentIndex.value = index + 1
                            } else {
                                finished.value = true
                            }
                        },
                    ) {
                        Text(
                            text = "Siguiente",
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                // The three mark buttons share the row's width equally and are at least 78dp tall.
                // They only call onStatusChange with a code; they neither move to the next student
                // nor write attendanceMap in this function.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Presente sends "P", which the summary counts as present and the chip draws
                    // in Exito.
                    Button(
                        onClick = {
                            onStatusChange("P")
                        },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 78.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Exito),
                    ) {
                        Text(
                            text = "Presente",
                            color = Nandu50,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    // Ausente sends "A", which the summary counts as absent.
                    Button(
                        onClick = {
                            onStatusChange("A")
                        },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 78.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626)),
                    ) {
                        Text(
                            text = "Ausente",
                            color = Nandu50,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    // Justificada sends "AJ", which the summary counts as justified.
                    Button(
                        onClick = {
                            onStatusChange("AJ")
                        },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 78.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD97706)),
                    ) {
                        Text(
                            text = "Justificada",
                            color = Nandu50,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            } else if (finished.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Revisar rewinds to the first student and clears finished. It leaves
                    // attendanceMap untouched, so each mark from this session shows again as that
                    // student's chip.
                    OutlinedButton(
                        onClick = {
                            currentIndex.value = 0
                            finished.value = false
                        },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 56.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Text(
                            text = "Revisar",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    // The final save gets 1.4 times Revisar's width and is disabled while the
                    // session map is empty, so this button never calls onMark with no marks. It
                    // passes dateKey, dateLabel and the current map.
                    Button(
                        onClick = { onMark(dateKey, dateLabel, attendanceMap.value) },
                        modifier = Modifier
                            .weight(1.4f)
                            .heightIn(min = 56.dp),
                        enabled = attendanceMap.value.isNotEmpty(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Nandu700),
                    ) {
                        Text(
                            text = "Guardar asistencia",
                            color = Nandu50,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}
