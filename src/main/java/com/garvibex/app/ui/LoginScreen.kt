/*
 * Collects an account and a password, signs in through runtime.login, and calls onLoggedIn only
 * after that call returns. The button launches the call in the screen's coroutine scope. While it
 * runs, busy disables the button and swaps its text. error holds the message of a failed attempt,
 * and editing either field clears it. Only ApiException is caught and shown; the finally block
 * resets busy whatever the outcome.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.ApiException
import kotlinx.coroutines.launch

/** 登录页：吉利账号 + 密码；登录途中弹出安全验证页，通过后进入主界面。 */
@Composable
fun LoginScreen(runtime: AppRuntime, onLoggedIn: () -> Unit) {
    val colors = LocalAppColors.current
    // This scope is cancelled when the screen leaves composition, which also cancels a login still
    // in flight.
    val scope = rememberCoroutineScope()
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Both fields share one colour set so they follow the app palette rather than the Material
    // defaults.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = colors.textPrimary, unfocusedTextColor = colors.textPrimary,
        focusedBorderColor = colors.accent, unfocusedBorderColor = colors.border,
        cursorColor = colors.accent
    )

    Column(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(colors.bgTop, colors.bgBottom)))
            .statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
    ) {
        Spacer(Modifier.height(72.dp))
        Text("图个吉利", color = colors.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text("用吉利账号登录，查看和控制你的车", color = colors.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(28.dp))

        SettingsCard {
            OutlinedTextField(
                value = account,
                onValueChange = { account = it; error = null },
                label = { Text("吉利账号", color = colors.textSecondary) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; error = null },
                label = { Text("密码", color = colors.textSecondary) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth(),
            )
            error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = Color(0xFFE5484D), fontSize = 12.sp)
            }
            Spacer(Modifier.height(16.dp))
            Box(
                Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(14.dp))
                    .background(if (busy) colors.accent.copy(alpha = 0.5f) else colors.accent)
                    .clickable(enabled = !busy) {
                        // busy is set in the click handler itself, before the coroutine is
                        // launched.
                        busy = true
                        error = null
                        // runtime.login 在 IO 线程上执行；途中由 CaptchaGate 拉起安全验证页。
                        scope.launch {
                            try {
                                // login suspends until it finishes, and onLoggedIn runs only if it
                                // returns without throwing.
                                runtime.login(account, password)
                                onLoggedIn()
                            } catch (e: ApiException) {
                                error = e.message
                            } finally {
                                // Runs after success, failure or cancellation, so the button never
                                // stays locked.
                                busy = false
                            }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(if (busy) "登录中…" else "登录", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        Spacer(Modifier.height(14.dp))
        Text(
            "登录时会弹出一次安全验证。账号和密码只发给吉利官方车云，凭证保存在本机，退出登录即清除。",
            color = colors.textSecondary, fontSize = 11.sp, lineHeight = 16.sp,
        )
        Spacer(Modifier.height(24.dp))
    }
}
