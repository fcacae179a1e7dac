/*
 * Checks how FcmCourseManager turns course names into a normalized topic. It also checks that
 * subscribing, unsubscribing and clearing keep the saved topic set and FirebaseMessaging's topics
 * in step.
 */
package com.valdaro.xq.fcm

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FcmCourseManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun limpiar() = FirebaseMessaging.getInstance().reset()

    @Test
    fun topicIgnoresCaseAccentsAndSpacesButNotTheOrderOfParts() {
        val topic = FcmCourseManager.buildCourseTopic("Escuela  Técnica 5", "Mañana", "1° A")
        assertEquals(topic, FcmCourseManager.buildCourseTopic(" escuela tecnica 5", "MANANA", "1°  a "))
        // The topic is curso_ plus 32 lowercase hex digits. Case, accents and extra spaces are
        // ignored, but swapping institution and turno gives another topic.
        assertTrue(Regex("curso_[0-9a-f]{32}").matches(topic))
        assertNotEquals(topic, FcmCourseManager.buildCourseTopic("Mañana", "Escuela Técnica 5", "1° A"))
    }

    @Test
    fun subscribedTopicsAreSavedAndClearedOnSignOut() = runBlocking {
        val topic = FcmCourseManager.subscribeCourse(context, "Normal 1", "Tarde", "3° B", true).getOrThrow()
        FcmCourseManager.subscribeCourse(context, "Normal 1", "Tarde", "4° B", true).getOrThrow()
        assertEquals(2, FcmCourseManager.getSubscribedTopics(context).size)
        // Passing false unsubscribes 4° B, leaving only the 3° B topic both saved and in
        // FirebaseMessaging.
        FcmCourseManager.subscribeCourse(context, "Normal 1", "Tarde", "4° B", false).getOrThrow()
        assertEquals(setOf(topic), FcmCourseManager.getSubscribedTopics(context))
        assertEquals(setOf(topic), FirebaseMessaging.getInstance().topics)

        FcmCourseManager.clearCourseTopics(context)
        assertTrue(FcmCourseManager.getSubscribedTopics(context).isEmpty())
        assertTrue(FirebaseMessaging.getInstance().topics.isEmpty())
    }
}
