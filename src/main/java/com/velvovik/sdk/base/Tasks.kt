package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/** The main thread, and one background thread for work that does network I/O. */
object Tasks {

    val scheduler = Handler(Looper.getMainLooper())

    val executor = Executors.newSingleThreadExecutor()

    fun post(task: Runnable) {
        scheduler.post(task)
    }

    fun postDelayed(delayMillis: Long, task: Runnable) {
        scheduler.postDelayed(task, delayMillis)
    }

    fun execute(task: Runnable) {
        executor.execute(task)
    }
}
