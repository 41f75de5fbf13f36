/*
 * Starts the backend stand-in (Backend.kt) once for the test run: surefire registers this
 * listener, so `mvn test` brings the backend up on its own.
 */
package com.sysadex.backend

import org.junit.runner.notification.RunListener

class BackendListener : RunListener() {
    init {
        Backend.start()
    }
}
