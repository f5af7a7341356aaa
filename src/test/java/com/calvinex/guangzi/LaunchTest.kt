/*
 * Checks that a launch with no saved user reaches sign-in and shows the expected version text.
 */
package com.calvinex.guangzi

import org.junit.Assert.assertEquals
import org.junit.Test

class LaunchTest : AppTest() {
    @Test
    fun launchWithNoUserOpensSignIn() {
        val signIn = launchToSignIn()
        assertEquals("v4.7.2 - 35", signIn.text(R.id.v_name))
    }
}
