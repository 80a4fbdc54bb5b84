/*
 * Receives PackageInstaller status callbacks for an update install and turns each one into an
 * outcome the user sees. A pending user action launches the system confirmation screen. Every
 * other status becomes a short message that is saved under install_message in update_prefs and
 * shown as a toast.
 */
package com.welrarex.sevennovel.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

/**
 * PackageInstaller 会把安装状态回调发给这里。
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, result: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, which falls through to the generic
        // failure message.
        val status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirmIntent = result.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            try {
                if (confirmIntent == null) throw IllegalArgumentException("系统未提供安装确认页面")
                // NEW_TASK is needed because a receiver's context is not an activity.
                val launchIntent = confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(launchIntent)
            } catch (e: Exception) {
                // On this path the error is only stored for later display; no toast is shown.
                val msg = "无法打开安装确认：${e.message ?: "请重试"}"
                context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE)
                    .edit().putString("install_message", msg).apply()
            }
            return
        }

        val message = when (status) {
            PackageInstaller.STATUS_SUCCESS -> "更新安装成功"
            PackageInstaller.STATUS_FAILURE_ABORTED -> "安装已取消，可重新点击安装"
            PackageInstaller.STATUS_FAILURE_CONFLICT -> "安装包签名或版本冲突，未覆盖现有应用"
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "安装包与设备不兼容，请检查系统与架构"
            PackageInstaller.STATUS_FAILURE_STORAGE -> "存储空间不足，请清理后重试安装"
            else -> {
                val base = result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
                // The system message is cut to 160 characters; if it is blank, the numeric status
                // is shown instead, so STATUS_FAILURE (1) gives "系统错误 1".
                val cleaned = base.take(160)
                "安装失败：" + (if (cleaned.isBlank()) "系统错误 $status" else cleaned)
            }
        }
        context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE).edit().putString("install_message", message).apply()
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
