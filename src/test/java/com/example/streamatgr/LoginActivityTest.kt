package com.example.streamatgr

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.example.streamatgr.network.ApiClient
import com.google.android.material.textfield.TextInputLayout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val server = MockWebServer()
    private lateinit var controller: ActivityController<LoginActivity>
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("sa_prefs", Context.MODE_PRIVATE)

    @Before fun setUp() { server.start(); ApiClient.reset() }
    @After fun tearDown() { server.shutdown() }

    private fun start(): LoginActivity {
        controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        return controller.get()
    }

    private fun LoginActivity.fill(url: String, email: String, password: String) {
        findViewById<TextView>(R.id.etServerUrl).text = url
        findViewById<TextView>(R.id.etEmail).text = email
        findViewById<TextView>(R.id.etPassword).text = password
    }

    /** Clicks the button and runs the main loop until the requests have come back. */
    private fun LoginActivity.submit(): LoginActivity {
        findViewById<View>(R.id.btnLogin).performClick()
        val deadline = System.currentTimeMillis() + 10_000
        while (findViewById<View>(R.id.btnLogin).isEnabled.not() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        return this
    }

    private fun error(a: LoginActivity) = a.findViewById<TextView>(R.id.tvError)

    @Test fun signInSavesSessionAndOpensPlayer() {
        server.enqueue(MockResponse().setBody("""{"token":"t1","role":"device"}"""))
        server.enqueue(MockResponse().setBody("""{"deviceId":"d1","streamUrl":"/media/a.mp4","contentType":"video"}"""))
        val a = start()
        a.fill(server.url("/").toString(), " user@example.com ", "secret1")
        a.submit()

        val login = server.takeRequest(1, TimeUnit.SECONDS)!!
        assertEquals("/api/auth/login", login.path)
        assertEquals("""{"email":"user@example.com","password":"secret1"}""", login.body.readUtf8())
        val register = server.takeRequest(1, TimeUnit.SECONDS)!!
        assertEquals("/api/devices/register", register.path)
        assertEquals("Bearer t1", register.getHeader("Authorization"))
        assertTrue(register.body.readUtf8().contains("\"androidSdk\":35"))

        assertEquals("t1", prefs.getString("token", null))
        assertEquals(server.url("/").toString().trimEnd('/'), prefs.getString("serverUrl", null))
        assertEquals("/media/a.mp4", prefs.getString("streamUrl", null))
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test fun everyFieldErrorShowsAtOnce() {
        val a = start()
        a.fill("", "not-an-email", "12345")
        a.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals("Введите адрес сервера", a.findViewById<TextInputLayout>(R.id.tilServerUrl).error)
        assertEquals("Неверный формат email", a.findViewById<TextInputLayout>(R.id.tilEmail).error)
        assertEquals("Минимум 6 символов", a.findViewById<TextInputLayout>(R.id.tilPassword).error)
        a.fill("http://x", "", "")
        a.findViewById<View>(R.id.btnLogin).performClick()
        assertNull(a.findViewById<TextInputLayout>(R.id.tilServerUrl).error)
        assertEquals("Введите email", a.findViewById<TextInputLayout>(R.id.tilEmail).error)
        assertEquals("Введите пароль", a.findViewById<TextInputLayout>(R.id.tilPassword).error)
        assertEquals(0, server.requestCount)
    }

    @Test fun refusedLoginShowsMessage() {
        server.enqueue(MockResponse().setResponseCode(401))
        val a = start().apply { fill(server.url("/").toString(), "u@example.com", "secret1") }.submit()
        assertEquals("Неверный email или пароль", error(a).text.toString())
        assertEquals(View.VISIBLE, error(a).visibility)
        assertNull(prefs.getString("token", null))
    }

    @Test fun unreachableServerShowsConnectionError() {
        val url = server.url("/").toString()
        server.shutdown()
        val a = start().apply { fill(url, "u@example.com", "secret1") }.submit()
        assertTrue(error(a).text.startsWith("Ошибка подключения: "))
    }

    @Test fun failedRegistrationStillSignsIn() {
        server.enqueue(MockResponse().setBody("""{"token":"t2","role":"device"}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        val a = start().apply { fill(server.url("/").toString(), "u@example.com", "secret1") }.submit()
        assertEquals("t2", prefs.getString("token", null))
        assertEquals("", prefs.getString("streamUrl", null))
        assertEquals("video", prefs.getString("contentType", null))
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun savedTokenSkipsLoginScreen() {
        prefs.edit().putString("token", "t").apply()
        val a = start()
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    /** MockWebServer numbers the requests of each connection: a reused client reuses its connection. */
    @Test fun apiClientReusesOneClientPerAddressUntilReset() = runBlocking {
        repeat(3) { server.enqueue(MockResponse()) }
        val base = server.url("/base").toString()
        ApiClient.get(base).heartbeat("Bearer t", "d")
        ApiClient.get("$base/").heartbeat("Bearer t", "d")
        ApiClient.reset()
        ApiClient.get(base).heartbeat("Bearer t", "d")
        val requests = List(3) { server.takeRequest() }
        assertEquals("/base/api/devices/d/heartbeat", requests[0].path)
        assertEquals(listOf(0, 1, 0), requests.map { it.sequenceNumber })
    }
}
