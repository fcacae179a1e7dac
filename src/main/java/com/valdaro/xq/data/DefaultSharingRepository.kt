/*
 * Implements the sharing repository on Firestore and one callable Cloud Function. A sender creates
 * an invitation plus a notification for the recipient. In collaborative mode the sender also
 * creates a shared space holding the moved records; in copy mode the records are wrapped into a
 * "datos" subcollection of the invitation. A receiver goes through loadPending and then accepts
 * (joining the space, or rebuilding the bundle and merging it into their own collections) or
 * rejects, and responder records the outcome and replies to the sender. Multi-document writes go
 * through commit, which splits WriteOp lists into batches. The database and Functions handles may
 * be null: notification paths then return quietly, while invitation flows throw through requireDb.
 */
package com.valdaro.xq.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Implementacion Firebase del repositorio de compartir, sobre Firestore y la
 * Cloud Function `buscarUsuario`.
 */
class DefaultSharingRepository : SharingRepository {

    /**
     * Resolved lazily once. A failing getInstance yields null instead of throwing, so every caller
     * must cope with a missing database.
     */
    private val db by lazy { runCatching { FirebaseFirestore.getInstance("default") }.getOrNull() }
    /**
     * Same pattern as db. A null here makes buscarUsuario throw rather than return a not-found
     * lookup.
     */
    private val functions by lazy { runCatching { FirebaseFunctions.getInstance("us-central1") }.getOrNull() }

    /**
     * Used by flows that must not proceed silently; error throws IllegalStateException when db is
     * null.
     */
    private fun requireDb(): FirebaseFirestore =
        db ?: error("Firestore no está disponible")

    // ── Lectura en tiempo real ──────────────────────────────────────────

    override fun observeNotificaciones(uid: String): Flow<List<NotificacionRecord>> {
        // With no database the caller gets a flow that completes without emitting, not an error.
        val firestore = db ?: return emptyFlow()
        return callbackFlow { observeNotificacionesProducer(firestore, uid) }
    }

    // ── Lectura de espacio ──────────────────────────────────────────────

    override fun observeEspacio(espacioId: String): Flow<ShareBundle> {
        // Same fallback as observeNotificaciones: no database means an empty, completed flow.
        val firestore = db ?: return emptyFlow()
        return callbackFlow { observeEspacioProducer(firestore, espacioId) }
    }

    /**
     * Returns the id of every space whose "miembros" array contains uid. A missing database or a
     * failed query gives an empty list, indistinguishable from having no spaces.
     */
    override suspend fun fetchEspacioIds(uid: String): List<String> {
        val firestore = db ?: return emptyList()
        return runCatching {
            firestore.collection("espacios")
                .whereArrayContains("miembros", uid)
                .get()
                .await()
                .documents
                .map { it.id }
        }.getOrDefault(emptyList())
    }

    // ── Cloud Function ──────────────────────────────────────────────────

    override suspend fun buscarUsuario(email: String): UsuarioLookup {
        // Throws when Functions could not be initialized. Errors raised by the callable itself
        // propagate out of await.
        val fn = functions ?: error("Cloud Functions no está disponible")
        val result = fn.getHttpsCallable("buscarUsuario")
            .call(mapOf("email" to email))
            .await()
        // The callable result is untyped, so a payload that is not a map is treated as "user not
        // found".
        @Suppress("UNCHECKED_CAST")
        val data = result.data as? Map<String, Any?> ?: return UsuarioLookup(false)
        // Only a Boolean true counts as found; a missing field or the string "true" does not.
        if (data["existe"] != true) return UsuarioLookup(false)
        // Missing fields fall back to blanks, except email, which falls back to the address that
        // was searched.
        return UsuarioLookup(
            existe = true,
            uid = data["uid"] as? String ?: "",
            email = data["email"] as? String ?: email,
            displayName = data["displayName"] as? String ?: "",
        )
    }

    // ── Emisor: aviso genérico ──────────────────────────────────────────

    override suspend fun crearAviso(uid: String, titulo: String, mensaje: String) {
        // Best-effort: without a database, or when the write fails, the call returns silently.
        val firestore = db ?: return
        runCatching {
            // document() with no argument generates a random id, so every call adds a separate
            // notification.
            firestore.collection("usuarios").document(uid)
                .collection("notificaciones").document()
                .set(
                    mapOf(
                        "tipo" to "aviso",
                        "titulo" to titulo,
                        "mensaje" to mensaje,
                        "leida" to false,
                        "createdAt" to nowIso(),
                    ),
                )
                .await()
        }
    }

    // ── Emisor ──────────────────────────────────────────────────────────

    override suspend fun enviarInvitacion(
        sender: ShareUser,
        destinatario: UsuarioLookup,
        modo: ShareMode,
        institucion: String,
        resumen: String,
        bundle: ShareBundle,
    ): String? {
        // Throws here when there is no database, so the sender sees the failure instead of a
        // silent no-op.
        val firestore = requireDb()
        // One timestamp is shared by the space, the invitation and the notification.
        val createdAt = nowIso()
        // The invitation id is generated before any write, so the space can reference it in
        // "invitaciones" and the notification can reuse it as its own id.
        val invRef = firestore.collection("invitaciones").document()
        var espacioId: String? = null

        // The space starts with the sender as the only member and the recipient under "invitados";
        // aceptarInvitacion later moves the recipient into "miembros".
        if (modo == ShareMode.COLABORATIVO) {
            val espRef = firestore.collection("espacios").document()
            espacioId = espRef.id
            espRef.set(
                mapOf(
                    "ownerUid" to sender.uid,
                    "miembros" to listOf(sender.uid),
                    "invitados" to listOf(destinatario.uid),
                    "nombre" to resumen.take(590),
                    "institucion" to institucion,
                    "createdAt" to createdAt,
                    "estado" to "activo",
                    "participantes" to mapOf(
                        sender.uid to mapOf("nombre" to sender.nombre, "email" to sender.email),
                        destinatario.uid to mapOf(
                            "nombre" to (destinatario.displayName.ifBlank { destinatario.email.substringBefore("@") }),
                            "email" to destinatario.email,
                        ),
                    ),
                    "invitaciones" to mapOf(destinatario.uid to invRef.id),
                ),
            ).await()

            // Copia de los datos al espacio compartido y se quitan las
            // asignaturas/alumnos del documento del emisor.
            val senderRef = firestore.collection("usuarios").document(sender.uid)
            // Every record is copied into the space, but only asignaturas and alumnos are deleted
            // from the sender. Instituciones, turnos and divisiones stay in the sender's own
            // collections as well.
            val ops = mutableListOf<WriteOp>()
            for ((col, id, map) in bundle.entries()) {
                ops += WriteOp.Set(espRef.collection(col).document(id), map)
                if (col == "asignaturas" || col == "alumnos") {
                    ops += WriteOp.Delete(senderRef.collection(col).document(id))
                }
            }
            // A failing batch throws here, before the invitation is written.
            commit(ops)
        }

        // Invitación: su id coincide con el de la notificación del receptor.
        val invitacion = mutableMapOf<String, Any?>(
            "fromUid" to sender.uid,
            "fromEmail" to sender.email,
            "fromNombre" to sender.nombre,
            "toUid" to destinatario.uid,
            "toEmail" to destinatario.email,
            "modo" to modo.key,
            "institucion" to institucion,
            "resumen" to resumen,
            "conteo" to mapOf(
                "turnos" to bundle.turnos.size,
                "divisiones" to bundle.divisiones.size,
                "asignaturas" to bundle.asignaturas.size,
                "alumnos" to bundle.alumnos.size,
            ),
        )
        // Only collaborative invitations carry espacioId; aceptarInvitacion reports a
        // collaborative invitation without it as unavailable.
        espacioId?.let { invitacion["espacioId"] = it }
        // "pendiente" is the only state loadPending lets through to accept or reject.
        invitacion["estado"] = "pendiente"
        invitacion["createdAt"] = createdAt
        invRef.set(invitacion).await()

        // Each record becomes a {tipo, data} document with a random id, and the record's own id is
        // moved into data. Records from all collections can therefore share one subcollection, and
        // aceptarInvitacion unwraps them by tipo.
        if (modo == ShareMode.COPIA) {
            val ops = bundle.entries().map { (col, id, map) ->
                WriteOp.Set(
                    invRef.collection("datos").document(),
                    mapOf("tipo" to col, "data" to map + mapOf("id" to id)),
                )
            }
            commit(ops)
        }

        // The notification's document id equals the invitation id, and it also stores
        // invitacionId, which loadPending reads to find the invitation.
        firestore.collection("usuarios").document(destinatario.uid)
            .collection("notificaciones").document(invRef.id)
            .set(
                mapOf(
                    "tipo" to "invitacion",
                    "titulo" to "${sender.nombre} quiere compartir recursos contigo",
                    "mensaje" to resumen,
                    "leida" to false,
                    "createdAt" to createdAt,
                    "invitacionId" to invRef.id,
                    "estado" to "pendiente",
                    "modo" to modo.key,
                    "fromNombre" to sender.nombre,
                    "fromEmail" to sender.email,
                ),
            )
            .await()

        // Null in copy mode, the new space id in collaborative mode.
        return espacioId
    }

    // ── Receptor ────────────────────────────────────────────────────────

    private data class PendingInvitation(
        val ref: DocumentReference,
        val data: Map<String, Any?>,
    )

    /**
     * Returns the invitation only while its estado is "pendiente". Otherwise it returns null plus
     * the state to report, and marks the notification with that state. Example: an invitation
     * already "rechazada" yields (null, "rechazada").
     */
    private suspend fun loadPending(
        me: ShareUser,
        notif: NotificacionRecord,
    ): Pair<PendingInvitation?, String> {
        val firestore = requireDb()
        /**
         * A notification without invitacionId is reported as unavailable without reading
         * Firestore.
         */
        val invId = notif.invitacionId
            ?: return null to ("no-disponible")
        val invRef = firestore.collection("invitaciones").document(invId)
        /**
         * A read failure is handled exactly like a deleted invitation.
         */
        val snap = runCatching { invRef.get().await() }.getOrNull()
        if (snap == null || !snap.exists()) {
            marcar(me.uid, notif.id, "no-disponible")
            return null to "no-disponible"
        }
        val data = snap.data ?: emptyMap()
        /**
         * A missing or non-string estado counts as "no-disponible".
         */
        val estado = data["estado"] as? String ?: "no-disponible"
        if (estado != "pendiente") {
            marcar(me.uid, notif.id, estado)
            return null to estado
        }
        return PendingInvitation(invRef, data) to estado
    }

    /**
     * Best-effort: sets estado and marks the notification read. Any failure, including a
     * notification that no longer exists, is swallowed.
     */
    private suspend fun marcar(uid: String, notifId: String, estado: String) {
        val firestore = db ?: return
        runCatching {
            firestore.collection("usuarios").document(uid)
                .collection("notificaciones").document(notifId)
                .update(mapOf("estado" to estado, "leida" to true))
                .await()
        }
    }

    /**
     * The invitation update runs first and can throw; the receiver's notification update and the
     * reply to the sender are best-effort.
     */
    private suspend fun responder(
        me: ShareUser,
        inv: PendingInvitation,
        notif: NotificacionRecord,
        estado: String,
    ) {
        val firestore = requireDb()
        inv.ref.update(mapOf("estado" to estado, "respondedAt" to nowIso())).await()
        marcar(me.uid, notif.id, estado)

        // Without a sender uid no reply is sent, although the new state is already stored.
        val fromUid = inv.data["fromUid"] as? String ?: return
        // A missing modo is treated as copy, so only the generic sentence is used.
        val modo = (inv.data["modo"] as? String) ?: ShareMode.COPIA.key
        val institucion = inv.data["institucion"] as? String ?: ""
        val acepto = estado == "aceptada"
        // Example: accepting a collaborative invitation for institution X produces "… aceptó los
        // recursos de X." followed by the shared-editing sentence.
        var mensaje = "${me.nombre} (${me.email}) ${if (acepto) "aceptó" else "rechazó"} los recursos de $institucion."
        if (modo == ShareMode.COLABORATIVO.key) {
            mensaje += if (acepto)
                " A partir de ahora ambos ven y editan los mismos datos."
            else
                " Los recursos siguen disponibles en tu cuenta."
        }
        runCatching {
            // The fixed id "<invitationId>-respuesta" means a repeated response overwrites the
            // same reply instead of adding another.
            firestore.collection("usuarios").document(fromUid)
                .collection("notificaciones").document("${inv.ref.id}-respuesta")
                .set(
                    mapOf(
                        "tipo" to "respuesta",
                        "titulo" to "${me.nombre} ${if (acepto) "aceptó" else "rechazó"} tu invitación",
                        "mensaje" to mensaje,
                        "leida" to false,
                        "createdAt" to nowIso(),
                        "invitacionId" to inv.ref.id,
                        "estado" to estado,
                        "modo" to modo,
                        "fromNombre" to me.nombre,
                        "fromEmail" to me.email,
                    ),
                )
                .await()
        }
    }

    /**
     * Order: validate that the invitation is pending, join the space or copy the records, then
     * respond "aceptada". If joining or copying throws, responder is never reached and the
     * invitation stays pending.
     */
    override suspend fun aceptarInvitacion(
        me: ShareUser,
        notif: NotificacionRecord,
        existingInstLabels: Set<String>,
    ): AcceptOutcome {
        val firestore = requireDb()
        val (inv, estadoActual) = loadPending(me, notif)
        // NotAvailable carries the state that was found, e.g. "aceptada" when the invitation was
        // already answered.
        if (inv == null) return AcceptOutcome.NotAvailable(estadoActual)

        val data = inv.data
        val institucion = data["institucion"] as? String ?: ""
        // The sender label falls back from name to email to a generic phrase.
        val fromNombre = data["fromNombre"] as? String
            ?: data["fromEmail"] as? String ?: "otro docente"

        val outcome: AcceptOutcome
        // Compares the raw field, so any other or missing modo takes the copy branch.
        if (data["modo"] == ShareMode.COLABORATIVO.key) {
            val espacioId = data["espacioId"] as? String
                ?: return AcceptOutcome.NotAvailable("no-disponible")
            // arrayUnion and arrayRemove are idempotent, so accepting twice does not duplicate the
            // member.
            firestore.collection("espacios").document(espacioId).update(
                mapOf(
                    "miembros" to FieldValue.arrayUnion(me.uid),
                    "invitados" to FieldValue.arrayRemove(me.uid),
                ),
            ).await()
            outcome = AcceptOutcome.Joined(institucion, fromNombre, espacioId)
        } else {
            // Copia: leer la subcolección "datos" y reconstruir el bundle.
            val datos = inv.ref.collection("datos").get().await().documents
            // Labels are compared upper-cased, so "Primaria - Sur" and "PRIMARIA - SUR" match. The
            // set grows while parsing, so duplicates inside the same invitation are dropped too.
            val instSeen = existingInstLabels.map(String::uppercase).toMutableSet()
            val instituciones = mutableListOf<InstitucionRecord>()
            val turnos = mutableListOf<TurnoRecord>()
            val divisiones = mutableListOf<DivisionRecord>()
            val asignaturas = mutableListOf<AsignaturaRecord>()
            val alumnos = mutableListOf<AlumnoRecord>()

            for (doc in datos) {
                // Documents lacking a tipo, a map under data, or a string id are skipped. Unknown
                // tipo values match no branch and are ignored.
                val tipo = doc.getString("tipo") ?: continue
                @Suppress("UNCHECKED_CAST")
                val dataMap = doc.get("data") as? Map<String, Any?> ?: continue
                val id = dataMap["id"] as? String ?: continue
                when (tipo) {
                    "instituciones" -> parseInstitucion(id, dataMap)?.let { inst ->
                        // De-duplicar por "nivel - nombre".
                        val key = "${inst.nivel} - ${inst.nombre}".uppercase()
                        // add returns false for a key already present, so only the first
                        // institution with a given label is kept.
                        if (instSeen.add(key)) instituciones.add(inst)
                    }
                    "turnos" -> parseTurno(id, dataMap)?.let(turnos::add)
                    "divisiones" -> parseDivision(id, dataMap)?.let(divisiones::add)
                    "asignaturas" -> parseAsignatura(id, dataMap)?.let(asignaturas::add)
                    "alumnos" -> parseAlumno(id, dataMap)?.let(alumnos::add)
                }
            }

            // Records whose parser returned null are already absent from these lists.
            val bundle = ShareBundle(instituciones, turnos, divisiones, asignaturas, alumnos)
            val userRef = firestore.collection("usuarios").document(me.uid)
            // Merge writes keep each record's original id. An existing personal record with the
            // same id has these fields overwritten and keeps its other fields.
            val ops = bundle.entries().map { (col, id, map) ->
                WriteOp.Set(userRef.collection(col).document(id), map, merge = true)
            }
            commit(ops)
            outcome = AcceptOutcome.Copied(institucion, fromNombre, bundle)
        }

        // The invitation is marked accepted only after the data is in place.
        responder(me, inv, notif, "aceptada")
        return outcome
    }

    /**
     * Returns NotAvailable when the invitation is no longer pending, and null after a successful
     * rejection.
     */
    override suspend fun rechazarInvitacion(
        me: ShareUser,
        notif: NotificacionRecord,
    ): AcceptOutcome? {
        val firestore = requireDb()
        val (inv, estadoActual) = loadPending(me, notif)
        if (inv == null) return AcceptOutcome.NotAvailable(estadoActual)

        val data = inv.data
        val espacioId = data["espacioId"] as? String
        // Only collaborative invitations that carry a space id remove the receiver from
        // "invitados"; the space stays active for the sender.
        if (data["modo"] == ShareMode.COLABORATIVO.key && espacioId != null) {
            firestore.collection("espacios").document(espacioId)
                .update("invitados", FieldValue.arrayRemove(me.uid))
                .await()
        }
        responder(me, inv, notif, "rechazada")
        return null
    }

    // ── Espacios colaborativos ──────────────────────────────────────────

    override fun observeEspacios(uid: String): Flow<List<EspacioInfo>> {
        val firestore = db ?: return emptyFlow()
        return callbackFlow { observeEspaciosProducer(firestore, uid) }
    }

    /**
     * Reads a whole subcollection with a single get, without paging.
     */
    private suspend fun fetchEspacioDocs(
        ref: DocumentReference,
        name: String,
    ): List<DocumentSnapshot> =
        ref.collection(name).get().await().documents

    /**
     * Five sequential reads, one per collection. A document with no data is parsed as an empty
     * map, and records the parsers reject are dropped.
     */
    private suspend fun fetchEspacioData(espacioId: String): ShareBundle {
        val ref = requireDb().collection("espacios").document(espacioId)
        return ShareBundle(
            instituciones = fetchEspacioDocs(ref, "instituciones").mapNotNull {
                parseInstitucion(it.id, it.data ?: emptyMap())
            },
            turnos = fetchEspacioDocs(ref, "turnos").mapNotNull {
                parseTurno(it.id, it.data ?: emptyMap())
            },
            divisiones = fetchEspacioDocs(ref, "divisiones").mapNotNull {
                parseDivision(it.id, it.data ?: emptyMap())
            },
            asignaturas = fetchEspacioDocs(ref, "asignaturas").mapNotNull {
                parseAsignatura(it.id, it.data ?: emptyMap())
            },
            alumnos = fetchEspacioDocs(ref, "alumnos").mapNotNull {
                parseAlumno(it.id, it.data ?: emptyMap())
            },
        )
    }

    /**
     * Merge-writes every record under the user's own collections with its original id, so records
     * already present are updated in place rather than duplicated.
     */
    private suspend fun copyToPersonal(uid: String, bundle: ShareBundle) {
        val userRef = requireDb().collection("usuarios").document(uid)
        val ops = bundle.entries().map { (col, id, map) ->
            WriteOp.Set(userRef.collection(col).document(id), map, merge = true)
        }
        commit(ops)
    }

    /**
     * Best-effort notice tied to an invitation; nothing is sent without an invitation id. Its id
     * "<invitacionId>-aviso-<uid>" makes repeated notices from one user overwrite each other. The
     * message is capped at 1990 characters.
     */
    private suspend fun notifyLinked(
        me: ShareUser,
        toUid: String,
        invitacionId: String?,
        titulo: String,
        mensaje: String,
    ) {
        if (invitacionId == null) return
        runCatching {
            requireDb().collection("usuarios").document(toUid)
                .collection("notificaciones")
                .document("$invitacionId-aviso-${me.uid}")
                .set(
                    mapOf(
                        "tipo" to "aviso",
                        "titulo" to titulo,
                        "mensaje" to mensaje.take(1990),
                        "leida" to false,
                        "createdAt" to nowIso(),
                        "invitacionId" to invitacionId,
                        "fromNombre" to me.nombre,
                        "fromEmail" to me.email,
                    ),
                )
                .await()
        }
    }

    /**
     * Re-sends space data as a fresh copy-mode invitation with the same layout as
     * enviarInvitacion, so the recipient accepts it through aceptarInvitacion.
     */
    private suspend fun sendCopy(
        me: ShareUser,
        toUid: String,
        espacio: EspacioInfo,
        bundle: ShareBundle,
    ) {
        val firestore = requireDb()
        val createdAt = nowIso()
        val invRef = firestore.collection("invitaciones").document()
        // A blank institution is replaced by the generic "Institución".
        val institucion = espacio.institucion.ifBlank { "Institución" }
        // The recipient email comes from the space's participant map; a missing or blank entry
        // gives "sin-correo".
        val toEmail = espacio.participantes[toUid]?.email?.takeIf { it.isNotBlank() }
            ?: "sin-correo"

        invRef.set(
            mapOf(
                "fromUid" to me.uid,
                "fromEmail" to me.email,
                "fromNombre" to me.nombre,
                "toUid" to toUid,
                "toEmail" to toEmail,
                "modo" to ShareMode.COPIA.key,
                "institucion" to institucion,
                "resumen" to (espacio.nombre.ifBlank { institucion }).take(1900),
                "conteo" to mapOf(
                    "turnos" to bundle.turnos.size,
                    "divisiones" to bundle.divisiones.size,
                    "asignaturas" to bundle.asignaturas.size,
                    "alumnos" to bundle.alumnos.size,
                ),
                "estado" to "pendiente",
                "createdAt" to createdAt,
            ),
        ).await()

        // Same {tipo, data} wrapping as the copy branch of enviarInvitacion.
        val ops = bundle.entries().map { (col, id, map) ->
            WriteOp.Set(
                invRef.collection("datos").document(),
                mapOf("tipo" to col, "data" to map + mapOf("id" to id)),
            )
        }
        commit(ops)

        firestore.collection("usuarios").document(toUid)
            .collection("notificaciones").document(invRef.id)
            .set(
                mapOf(
                    "tipo" to "invitacion",
                    "titulo" to "${me.nombre} dejó de compartir recursos contigo",
                    "mensaje" to (
                        "Te envía una copia de los datos de $institucion para que la conserves en tu cuenta. " +
                            espacio.nombre
                        ).take(1990),
                    "leida" to false,
                    "createdAt" to createdAt,
                    "invitacionId" to invRef.id,
                    "estado" to "pendiente",
                    "modo" to ShareMode.COPIA.key,
                    "fromNombre" to me.nombre,
                    "fromEmail" to me.email,
                ),
            )
            .await()
    }

    /**
     * Order: read the space, copy it to the caller's own collections, then send copies or notices
     * to the other members, close the space, delete its records, and finally delete invitations of
     * users still invited. Because the copy comes first, the caller keeps the data even if a later
     * step fails.
     */
    override suspend fun dejarDeCompartir(
        me: ShareUser,
        espacio: EspacioInfo,
        enviarCopia: Boolean,
    ): ShareBundle {
        val firestore = requireDb()
        val espRef = firestore.collection("espacios").document(espacio.id)
        val bundle = fetchEspacioData(espacio.id)
        copyToPersonal(me.uid, bundle)

        // Example: miembros [me, A, B] with enviarCopia true sends two copy invitations. If A's
        // copy fails, A gets a plain notice instead.
        val otros = espacio.miembros.filter { it != me.uid }
        for (miembro in otros) {
            // A failed copy is swallowed and turned into the fallback notice.
            val ok = if (enviarCopia) {
                runCatching { sendCopy(me, miembro, espacio, bundle) }.isSuccess
            } else false
            if (!ok) {
                notifyLinked(
                    me,
                    miembro,
                    espacio.invitaciones[miembro],
                    "${me.nombre} dejó de compartir recursos contigo",
                    "Ya no tienes acceso a los recursos colaborativos de ${espacio.institucion}.",
                )
            }
        }

        // Not wrapped in runCatching, so a failure here throws after copies and notices were
        // already sent. The caller remains the sole member of a space marked "cerrado".
        espRef.update(
            mapOf(
                "miembros" to listOf(me.uid),
                "invitados" to emptyList<String>(),
                "estado" to "cerrado",
            ),
        ).await()

        // Deleting the space's records is best-effort; a failure leaves them in the closed space.
        runCatching {
            val ops = bundle.entries().map { (col, id, _) ->
                WriteOp.Delete(espRef.collection(col).document(id))
            }
            commit(ops)
        }

        // Deletes the invitations of users still invited. loadPending later finds them gone and
        // reports "no-disponible".
        for (userUid in espacio.invitados) {
            val invId = espacio.invitaciones[userUid] ?: continue
            runCatching { firestore.collection("invitaciones").document(invId).delete().await() }
        }

        return bundle
    }

    /**
     * Leaves a space as a collaborator. Returns what was copied, which is an empty bundle when
     * conservarCopia is false.
     */
    override suspend fun dejarDeColaborar(
        me: ShareUser,
        espacio: EspacioInfo,
        conservarCopia: Boolean,
        existingInstLabels: Set<String>,
    ): ShareBundle {
        val firestore = requireDb()
        var copied = ShareBundle()

        if (conservarCopia) {
            // Uses the same upper-cased "nivel - nombre" key as aceptarInvitacion, e.g. the
            // existing label "secundaria - norte" excludes nivel "Secundaria", nombre "Norte".
            // Turnos, divisiones, asignaturas and alumnos are copied in full.
            val existing = existingInstLabels.map(String::uppercase).toSet()
            val all = fetchEspacioData(espacio.id)
            // Solo se copian las instituciones que el usuario aún no tiene.
            val instituciones = all.instituciones.filter { inst ->
                val key = "${inst.nivel} - ${inst.nombre}".uppercase()
                key !in existing
            }
            copied = all.copy(instituciones = instituciones)
            copyToPersonal(me.uid, copied)
        }

        // The owner is notified only when the caller's invitation id is known, since notifyLinked
        // requires it.
        val ownerUid = espacio.ownerUid
        val invitacionId = espacio.invitaciones[me.uid]
        notifyLinked(
            me,
            ownerUid,
            invitacionId,
            "${me.nombre} dejó de colaborar",
            "${me.nombre} (${me.email}) ya no colabora en los recursos de ${espacio.institucion}." +
                " Los datos siguen en tu cuenta.",
        )
        // The caller is removed last, and a failure here throws.
        firestore.collection("espacios").document(espacio.id)
            .update("miembros", FieldValue.arrayRemove(me.uid))
            .await()
        return copied
    }

    // ── Marcar / eliminar notificaciones ────────────────────────────────

    override suspend fun marcarLeida(uid: String, notifId: String) {
        // Silent both when there is no database and when the update fails.
        val firestore = db ?: return
        runCatching {
            firestore.collection("usuarios").document(uid)
                .collection("notificaciones").document(notifId)
                .update("leida", true)
                .await()
        }
    }

    /**
     * Uses merge-sets rather than updates, so an id with no document creates one holding only
     * "leida". Failures are swallowed.
     */
    override suspend fun marcarTodasLeidas(uid: String, notifIds: List<String>) {
        val firestore = db ?: return
        runCatching {
            val col = firestore.collection("usuarios").document(uid)
                .collection("notificaciones")
            val ops = notifIds.map { WriteOp.Set(col.document(it), mapOf("leida" to true), merge = true) }
            commit(ops)
        }
    }

    override suspend fun eliminarNotificacion(uid: String, notifId: String) {
        // Silent both when there is no database and when the delete fails.
        val firestore = db ?: return
        runCatching {
            firestore.collection("usuarios").document(uid)
                .collection("notificaciones").document(notifId)
                .delete()
                .await()
        }
    }

    // ── Batch en bloques de 400 ─────────────────────────────────────────

    private sealed interface WriteOp {
        /**
         * With merge true, commit passes SetOptions.merge(), which keeps fields not present in
         * data.
         */
        data class Set(
            val ref: DocumentReference,
            val data: Map<String, Any?>,
            val merge: Boolean = false,
        ) : WriteOp

        /**
         * Removes the referenced document when its batch commits.
         */
        data class Delete(val ref: DocumentReference) : WriteOp
    }

    /**
     * Splits ops into chunks of 400, e.g. 950 ops become 400, 400 and 150. Each batch is committed
     * and awaited in order. A failing chunk throws and later chunks are not sent, while earlier
     * ones stay committed. An empty list writes nothing.
     */
    private suspend fun commit(ops: List<WriteOp>) {
        val firestore = requireDb()
        ops.chunked(400).forEach { chunk ->
            val batch = firestore.batch()
            chunk.forEach { op ->
                when (op) {
                    is WriteOp.Set -> if (op.merge) batch.set(op.ref, op.data, SetOptions.merge())
                    else batch.set(op.ref, op.data)
                    is WriteOp.Delete -> batch.delete(op.ref)
                }
            }
            batch.commit().await()
        }
    }

    // ── Utilidades ──────────────────────────────────────────────────────

    private fun ShareBundle.entries(): List<Triple<String, String, Map<String, Any?>>> =
        instituciones.map { Triple("instituciones", it.id, it.toFirestoreMap()) } +
            turnos.map { Triple("turnos", it.id, it.toFirestoreMap()) } +
            divisiones.map { Triple("divisiones", it.id, it.toFirestoreMap()) } +
            asignaturas.map { Triple("asignaturas", it.id, it.toFirestoreMap()) } +
            alumnos.map { Triple("alumnos", it.id, it.toFirestoreMap()) }

    /**
     * Produces a UTC ISO-8601 timestamp with milliseconds and a literal Z. A new formatter is
     * built per call because SimpleDateFormat is not thread-safe.
     */
    private fun nowIso(): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }
}
