package com.calroren.rsxtream

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.calroren.rsxtream.device.ApiFailure
import com.calroren.rsxtream.device.InvalidResponse
import com.calroren.rsxtream.device.NetworkFailure

class ActivationModel(application: Application) : AndroidViewModel(application) {
    // Key made of device, revision, boot, check time and a fixed "20" suffix.
    private fun StoredGrant.syncKey(): String =
        "${scope.device}/${scope.revision}/" +
            "${boot}/${checkedElapsed}/20"

    /**
     * Maps a failure to the notice shown; branches are tried in order, so the more specific code
     * checks must stay above the status checks.
     */
    internal fun notice(failure: Exception): ActivationScreen.Notice = when {
        failure is NetworkFailure -> ActivationScreen.Notice(
            "Sunucuya ulaşılamıyor",
            "İnternet bağlantısını kontrol edip tekrar deneyin.",
        )

        failure is InvalidResponse -> ActivationScreen.Notice(
            "Sunucu yanıtı okunamadı",
            "Biraz sonra tekrar deneyin.",
        )

        // Tested before any status check, so a maintenance code wins whatever the HTTP status.
        failure is ApiFailure && failure.code == "MAINTENANCE" -> ActivationScreen.Notice(
            "Bakım çalışması",
            "Sunucu hazır olduğunda bağlantı yeniden kurulacak.",
        )

        failure is ApiFailure && failure.status == 403 -> {
            // A null code makes the comparison below false, so no action label is shown.
            val code = failure.code
            ActivationScreen.Notice(
            "Abonelik erişimi kapalı",
            "Aboneliğinizi kontrol etmek için yöneticinize ulaşın.",
            showActionLabel = code?.startsWith("ACCESS_") == true,
            )
        }

        // Placed above the 409 branch so this code gets its own message instead of the generic
        // one.
        failure is ApiFailure && failure.code == "INSTALLATION_ALREADY_LINKED" -> ActivationScreen.Notice(
            "Cihaz zaten eşleştirilmiş",
            "Yöneticiniz panelden eski cihaz kaydını iptal ettikten sonra tekrar deneyin.",
        )

        failure is ApiFailure && failure.status == 409 -> ActivationScreen.Notice(
            "Kod alınamadı",
            "Birkaç saniye sonra tekrar deneyin.",
        )

        failure is ApiFailure && failure.status == 401 -> ActivationScreen.Notice(
            "Cihaz yetkisi doğrulanamadı",
            "Cihaz iptal edildiyse yeniden etkinleştirin. İlk kurulumda cihaz tarih ve saatini kontrol edin.",
            actionLabel = "Yeniden etkinleştir",
        )

        failure is ApiFailure && failure.status == 429 -> ActivationScreen.Notice(
            "Çok fazla istek",
            "Bir dakika bekleyip tekrar deneyin.",
        )

        // Catch-all for API failures; it must stay after every specific ApiFailure branch.
        failure is ApiFailure -> ActivationScreen.Notice(
            "Sunucu isteği tamamlanamadı",
            "Biraz sonra tekrar deneyin.",
        )

        else -> ActivationScreen.Notice(
            "Cihaz kaydı okunamadı",
            "Uygulamayı yeniden açın. Sorun sürerse yöneticinize ulaşın.",
        )
    }
}

private fun <T : Throwable> Throwable.rethrow(): Nothing = throw this as T
