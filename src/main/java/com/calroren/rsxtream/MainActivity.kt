/*
 * Builds the app's activation screen. The activity feeds ActivationModel's state flows and a few
 * saveable UI flags into MainActivityContent and renders the composable it returns. The model's
 * darkTheme flow picks between the two color schemes. ActivationCard draws one ActivationScreen
 * state: a spinner while loading, a notice with a retry button and countdown, or an eight-digit
 * code form that passes the typed code to activate. Heading and Body give the card its shared
 * centered text styles.
 */
package com.calroren.rsxtream

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlin.text.take
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes the model to this activity, so it and its flows survive configuration
     * changes, unlike the activity itself.
     */
    private val model: ActivationModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The model's foreground work runs while the activity is started and stops with it.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { model.whileVisible() } }
        setContent {
            // Collecting darkTheme here makes the whole theme recompose whenever the model emits a
            // new preference.
            val dark by model.darkTheme.collectAsState()
            // The scheme is chosen on every recomposition of this block, so a change in dark swaps
            // all colors at once without recreating the activity.
            MaterialTheme(if (dark) darkColors else lightColors) {
                // The protected library is not saveable, so a restored activity starts with it closed.
                MainActivityContent(
                    model, this, rememberSaveableStateHolder(), rememberSaveable { mutableIntStateOf(0) },
                    model.screen.collectAsState(), model.version.collectAsState(), rememberSaveable { mutableStateOf(false) },
                    rememberSaveable { mutableStateOf(false) }, model.inbox.collectAsState(), rememberSaveable { mutableStateOf(false) },
                    remember { mutableStateOf(false) }, model.commandMessages.collectAsState(),
                )()
            }
        }
    }
}

/**
 * Only the listed roles are overridden; every other role, including errorContainer and
 * onErrorContainer used by the code form, keeps the Material 3 dark default.
 */
internal val darkColors = darkColorScheme(
    primary = Color(0xFFC9FF99),
    onPrimary = Color(0xFF203014),
    secondaryContainer = Color(0xFF352956),
    onSecondaryContainer = Color(0xFFEAE0FF),
    background = Color(0xFF100E1A),
    onBackground = Color(0xFFF8F4FF),
    surface = Color(0xFF181525),
    onSurface = Color(0xFFF8F4FF),
    surfaceVariant = Color(0xFF221E33),
    onSurfaceVariant = Color(0xFFC7BCD9),
    outline = Color(0xFF756889),
    outlineVariant = Color(0xFF3A314C),
)

/**
 * Sets the same roles as darkColors, so switching themes changes exactly the same set of colors.
 */
internal val lightColors = lightColorScheme(
    primary = Color(0xFF544080),
    onPrimary = Color.White,
    secondaryContainer = Color(0xFFE9DDFB),
    onSecondaryContainer = Color(0xFF372750),
    background = Color(0xFFF8F6FC),
    onBackground = Color(0xFF21182F),
    surface = Color(0xFFFFFBFF),
    onSurface = Color(0xFF21182F),
    surfaceVariant = Color(0xFFF0EAF8),
    onSurfaceVariant = Color(0xFF51445F),
    outline = Color(0xFF7C6D8E),
    outlineVariant = Color(0xFFDCD1EA),
)

/**
 * Holds no activation state of its own; it only reads the given screen and calls a callback when a
 * button is tapped. The one local state is the code being typed.
 */
@Composable
fun ActivationCard(
    screen: ActivationScreen,
    retry: () -> Unit,
    activate: (String) -> Unit,
    settings: () -> Unit,
) {
    // The padding comes after the width limits, so it acts as a margin outside the drawn shape. On
    // a 400dp-wide screen, the card is drawn 364dp wide; on wide screens it stops at 500dp minus
    // the margins.
    Surface(
        modifier = Modifier
            .widthIn(max = 500.dp)
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 12.dp),
        shape = MaterialTheme.shapes.extraLarge,
    ) {
        // Scrolling is applied before the inner padding, so the padding scrolls with the content
        // and long notice text stays reachable on short screens.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            BrandMark()
            Text("RSxtream", fontWeight = FontWeight.Bold)

            // Connected draws nothing in this block, so in that state the card shows only the
            // brand mark and title.
            when (screen) {
                ActivationScreen.Loading -> {
                    Heading("Uygulama açılıyor")
                    CircularProgressIndicator(Modifier.size(28.dp))
                }

                is ActivationScreen.Notice -> {
                    Heading(screen.title)
                    Body(screen.text)
                    // No enabled flag is set, so the button stays clickable during the countdown
                    // and while retrying.
                    Button(
                        onClick = retry,
                    ) {
                        // The retrying label takes priority over the countdown. With waitSeconds
                        // 125, the text is "label · 2 dk 5 sn". At exactly 60 the test is strict,
                        // so it reads "label · 60 sn". At zero or below, only the label is shown.
                        val seconds = screen.waitSeconds
                        Text(
                            when {
                                screen.retrying -> "Yeniden deneniyor..."
                                seconds > 60 -> "${screen.retryLabel} · ${seconds / 60} dk ${seconds % 60} sn"
                                seconds > 0 -> "${screen.retryLabel} · $seconds sn"
                                else -> screen.retryLabel
                            },
                        )
                    }
                    // The settings link is laid out only when the screen allows it; otherwise the
                    // Column gets no extra row.
                    if (screen.settingsAvailable) {
                        TextButton(settings) {
                            Text("Sunucu ayarları")
                        }
                    }
                }

                is ActivationScreen.CustomerCode -> {
                    Heading("Aktivasyon kodunuzu girin")
                    Body(
                        if (screen.existingDevice) {
                            "Bu cihazı doğrulamak için yöneticinizin verdiği kodu bir kez girin."
                        } else {
                            "Cihazı hesabınıza bağlamak için yöneticinizin verdiği kodu girin."
                        },
                    )
                    // This uses remember, not rememberSaveable, and lives inside this branch.
                    // Recreating the activity, or moving to another screen state and back, starts
                    // the field empty again.
                    var input by remember { mutableStateOf("") }
                    // Filtering happens before the cut, so pasting "12-34 5678 9" keeps
                    // "12345678". The field is locked while busy, and it turns red only when an
                    // error text is present.
                    OutlinedTextField(
                        value = input,
                        onValueChange = { value ->
                            // Keep only ASCII digits, at most eight of them
                            input = value.filter { it in '0'..'9' }.take(8)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !screen.busy,
                        label = { Text("Aktivasyon kodu") },
                        isError = screen.error != null,
                        supportingText = screen.error?.let { error ->
                            {
                                // When error is null, supportingText is null too, so no supporting
                                // text is drawn. Otherwise the message sits on an errorContainer
                                // chip below the field.
                                Text(
                                    text = error,
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(
                                            MaterialTheme.colorScheme.errorContainer,
                                            shape = MaterialTheme.shapes.small,
                                        )
                                        .padding(horizontal = 10.dp, vertical = 6.dp),
                                )
                            }
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    // Since input only ever holds filtered digits, activate receives exactly eight
                    // ASCII digits. It cannot fire again while a request is busy.
                    Button(
                        onClick = { activate(input) },
                        enabled = input.length == 8 && !screen.busy,
                    ) {
                        // Busy is checked first, so an existing device also shows the progress
                        // label during a request.
                        Text(
                            when {
                                screen.busy -> "Etkinleştiriliyor..."
                                screen.existingDevice -> "Doğrula"
                                else -> "Etkinleştir"
                            },
                        )
                    }
                }

                is ActivationScreen.Connected -> Unit
            }
        }
    }
}

@Composable
private fun Heading(text: String) {
    // Centered headline style, used for the title line of every screen state.
    Text(text, textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineSmall)
}

@Composable
private fun Body(text: String) {
    // Uses onSurfaceVariant, so explanations read dimmer than headings in both schemes.
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
}
