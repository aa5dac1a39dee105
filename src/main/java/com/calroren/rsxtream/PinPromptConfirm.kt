package com.calroren.rsxtream

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Confirm button of PinPrompt. Editing creates the PIN or changes it (the new one typed twice);
 * otherwise the entered PIN is checked. Every result other than OK is shown through setError.
 */
@Composable
@Suppress("LongParameterList")
internal fun PinPromptConfirm(
    editing: Boolean,
    configured: Boolean,
    scope: CoroutineScope,
    store: AdultPinStore,
    customer: String,
    onSuccess: () -> Unit,
    busy: Boolean,
    current: String,
    next: String,
    repeat: String,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
) {
    Button(
        onClick = {
            if (editing && next != repeat) {
                setError("Yeni PIN’ler eşleşmiyor.")
            } else {
                setBusy(true)
                setError(null)
                scope.launch {
                    // The key derivation takes a moment, so it runs off the main thread.
                    val result = withContext(Dispatchers.Default) {
                        if (editing) store.change(customer, current, next) else store.verify(customer, current)
                    }
                    setBusy(false)
                    when (result) {
                        PinResult.OK -> onSuccess()
                        PinResult.UNSET -> setError("Önce bir ebeveyn PIN’i oluşturun.")
                        PinResult.INVALID -> setError("PIN 6 haneli olmalı.")
                        PinResult.WRONG -> setError("PIN yanlış.")
                        PinResult.LOCKED -> setError("Çok fazla hatalı deneme. Bir dakika sonra tekrar deneyin.")
                        PinResult.STORAGE_ERROR -> setError("PIN kaydedilemedi veya okunamadı.")
                    }
                }
            }
        },
        enabled = !busy,
    ) {
        Text(
            when {
                editing && configured -> "Değiştir"
                editing -> "Oluştur"
                else -> "Aç"
            },
        )
    }
}
