/*
 * A SessionRepository whose only override is a constant device id.
 */
package com.valdaro.xq.data

class NoopSessionRepository : SessionRepository {
    override val deviceId: String = "dispositivo-local"
}
