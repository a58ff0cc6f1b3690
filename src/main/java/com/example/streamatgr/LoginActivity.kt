/*
 * Signs the user in against a server address they type, registers the device, then hands off to
 * PlayerActivity. onCreate skips the form entirely when the sa_prefs store already holds a token.
 * Otherwise a click runs validate, and only when it passes does performLogin call the login
 * endpoint off the main thread, register the device with the returned token, and save token,
 * server, device and stream details to sa_prefs before starting the player. setLoading and
 * showError are the only places that change the button, spinner and error text.
 */
package com.example.streamatgr

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Patterns
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.streamatgr.network.ApiClient
import com.example.streamatgr.network.LoginRequest
import com.example.streamatgr.network.RegisterDeviceRequest
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    /**
     * These views are bound only when no token is stored, so after the early return in onCreate
     * they stay uninitialized and any access would throw.
     */
    private lateinit var tilServerUrl: TextInputLayout
    private lateinit var tilEmail:     TextInputLayout
    private lateinit var tilPassword:  TextInputLayout
    private lateinit var etServerUrl:  TextInputEditText
    private lateinit var etEmail:      TextInputEditText
    private lateinit var etPassword:   TextInputEditText
    private lateinit var btnLogin:     MaterialButton
    private lateinit var progressBar:  ProgressBar
    private lateinit var tvError:      TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("sa_prefs", MODE_PRIVATE)
        // A stored token counts as logged in, and return stops the layout and views from being set
        // up.
        if (prefs.getString("token", null) != null) {
            startPlayer(); return
        }
        setContentView(R.layout.activity_login)
        tilServerUrl = findViewById(R.id.tilServerUrl)
        tilEmail     = findViewById(R.id.tilEmail)
        tilPassword  = findViewById(R.id.tilPassword)
        etServerUrl  = findViewById(R.id.etServerUrl)
        etEmail      = findViewById(R.id.etEmail)
        etPassword   = findViewById(R.id.etPassword)
        btnLogin     = findViewById(R.id.btnLogin)
        progressBar  = findViewById(R.id.progressBar)
        tvError      = findViewById(R.id.tvError)

        // performLogin runs only after every field passes validate.
        btnLogin.setOnClickListener { if (validate()) performLogin() }
    }

    private fun validate(): Boolean {
        // ok collects the results so all three fields are checked in one pass, and each one gets
        // or clears its own error instead of the checks stopping at the first failure.
        var ok = true
        val url = etServerUrl.text.toString().trim()
        if (url.isEmpty()) { tilServerUrl.error = "Введите адрес сервера"; ok = false }
        else tilServerUrl.error = null

        val email = etEmail.text.toString().trim()
        if (email.isEmpty()) { tilEmail.error = "Введите email"; ok = false }
        else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { tilEmail.error = "Неверный формат email"; ok = false }
        else tilEmail.error = null

        // Unlike the URL and email, the password is not trimmed, so spaces count toward the
        // minimum. For example, "abc12" (5 chars) fails and "abc123" passes.
        val pass = etPassword.text.toString()
        if (pass.isEmpty()) { tilPassword.error = "Введите пароль"; ok = false }
        else if (pass.length < 6) { tilPassword.error = "Минимум 6 символов"; ok = false }
        else tilPassword.error = null
        return ok
    }

    private fun performLogin() {
        val serverUrl = etServerUrl.text.toString().trim().trimEnd('/')
        val email     = etEmail.text.toString().trim()
        val password  = etPassword.text.toString()

        setLoading(true)
        lifecycleScope.launch {
            try {
                val api = ApiClient.get(serverUrl)
                val loginResp = withContext(Dispatchers.IO) {
                    api.login(LoginRequest(email, password))
                }

                // Any non-successful HTTP response is reported as wrong credentials, while thrown
                // failures go to the outer catch.
                if (loginResp.isSuccessful) {
                    val token = loginResp.body()!!.token
                    // ANDROID_ID is used, with Build.SERIAL only when it returns null.
                    val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                        ?: android.os.Build.SERIAL
                    val deviceName = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"

                    // Registration's IOException is caught here so a network failure at this step
                    // does not abort the login. regResp is then null.
                    val regResp = try { withContext(Dispatchers.IO) {
                        api.registerDevice(
                            "Bearer $token",
                            RegisterDeviceRequest(
                                deviceId,
                                deviceName,
                                android.os.Build.VERSION.RELEASE,
                                android.os.Build.VERSION.SDK_INT
                            )
                        )
                    } } catch (e: IOException) { null }

                    // Save credentials
                    getSharedPreferences("sa_prefs", MODE_PRIVATE).edit()
                        .putString("token",       token)
                        .putString("serverUrl",    serverUrl)
                        .putString("deviceId",     deviceId)
                        .putString("streamUrl",    if (regResp?.isSuccessful == true) regResp.body()?.streamUrl ?: "" else "")
                        .putString("contentType",  if (regResp?.isSuccessful == true) regResp.body()?.contentType ?: "video" else "video")
                        .apply()
                    // Reached even when registration failed or was unsuccessful. In that case
                    // streamUrl was saved as empty and contentType as "video".
                    startPlayer()

                } else {
                    showError("Неверный email или пароль")
                }
            } catch (e: Exception) {
                // Catches anything thrown during login or saving, including connection errors from
                // the login call, and shows the exception's message.
                showError("Ошибка подключения: ${e.message}")
            } finally {
                // Runs on every path, including after startPlayer has already finished the
                // activity.
                setLoading(false)
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        btnLogin.isEnabled   = !loading
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        // Starting a request hides any earlier error, but ending one leaves the visibility alone
        // so a message from showError stays on screen.
        if (loading) tvError.visibility = View.GONE
    }

    private fun showError(msg: String) {
        tvError.text = msg
        tvError.visibility = View.VISIBLE
    }

    private fun startPlayer() {
        startActivity(Intent(this, PlayerActivity::class.java))
        // finish removes the login screen, so Back from the player does not return here.
        finish()
    }
}
