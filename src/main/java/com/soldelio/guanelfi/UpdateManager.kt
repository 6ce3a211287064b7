/*
 * Asks a remote service for version info on a background thread, then on the main thread compares
 * its code with the installed one and, if newer, shows a dialog offering to open the update URL.
 * Callers only call checkForUpdate; the dialog's buttons and cancelability follow the returned
 * fields, and failures are logged, not thrown.
 */
package com.soldelio.guanelfi

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateManager(private val context: Context) {

    private val TAG = "UpdateManager"

    fun checkForUpdate() {
        // A lifecycle-owning context ties the request to its lifecycle so it is cancelled on
        // destroy; any other context gets a standalone IO scope that nothing cancels.
        val lifecycleScope = (context as? LifecycleOwner)?.lifecycleScope ?: CoroutineScope(Dispatchers.IO)
        
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val apiService = RetrofitClient.instance
                val timestamp = System.currentTimeMillis()
                val response = apiService.getVersionInfo(timestamp)
                
                // Dialogs must be built on the main thread, so the response is handled there.
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        val versionInfo = response.body()
                        versionInfo?.let {
                            // Strictly greater: remote 12 against installed 11 shows the dialog,
                            // 11 against 11 does nothing; a null body is ignored.
                            if (it.latestVersionCode > getCurrentVersionCode()) {
                                showUpdateDialog(it)
                            }
                        }
                    } else {
                        Log.e(TAG, "Error al verificar actualizaciones: Código ${response.code()}")
                    }
                }
            } catch (e: Exception) {
                // Also catches exceptions raised inside the main-thread block, such as while
                // building the dialog.
                Log.e(TAG, "Excepción al verificar actualizaciones: ${e.localizedMessage}", e)
            }
        }
    }

    private fun showUpdateDialog(versionInfo: VersionInfo) {
        val activity = context as? Activity
        // Showing a dialog on a finishing or destroyed activity fails, so it is skipped; a
        // non-activity context is not checked.
        if (activity != null && (activity.isFinishing || activity.isDestroyed)) return

        AlertDialog.Builder(context)
            .setTitle("Actualización Disponible")
            .setMessage("${versionInfo.message}\n\nNueva versión: ${versionInfo.latestVersionName}")
            .setPositiveButton("Actualizar") { _, _ ->
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(versionInfo.updateUrl))
                    context.startActivity(intent)
                } catch (e: Exception) {
                    Log.e(TAG, "No se pudo abrir la URL de actualización", e)
                }
            }
            .apply {
                // A mandatory update offers no way to put it off.
                if (!versionInfo.forceUpdate) setNegativeButton("Más tarde") { dialog, _ ->
                    dialog.dismiss()
                }
            }
            .setCancelable(!versionInfo.forceUpdate)
            .show()
    }

    private fun getCurrentVersionCode(): Int {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Keeps only the low 32 bits, so a long code of 4294967301 becomes 5.
                pInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Error al obtener versionCode", e)
            // With 0 as the installed code, any positive remote code counts as newer.
            0
        }
    }
}
