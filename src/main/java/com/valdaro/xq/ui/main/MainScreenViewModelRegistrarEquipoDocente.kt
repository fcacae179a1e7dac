package com.valdaro.xq.ui.main

import android.content.Context
import android.util.Log
import com.valdaro.xq.fcm.FcmCourseManager
import java.util.concurrent.CancellationException

internal suspend fun MainScreenViewModel.registrarEquipoDocente(context: Context, uid: String) {
    try {
        FcmCourseManager.registrarEquipoCuenta(context)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Solo se registra el fallo si la sesión sigue siendo la misma.
        if (_dashboardState.value.uid == uid) {
            Log.w("Nandu", "No se pudo anotar el equipo para avisos", error)
        }
    }
}
