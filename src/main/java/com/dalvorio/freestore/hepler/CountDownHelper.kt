package com.dalvorio.freestore.hepler

import android.os.CountDownTimer

/**
 * Counts down in whole seconds. One countdown runs per key: starting another under the same key
 * stops the earlier one, so a screen opened again does not keep an old timer ticking.
 */
class CountDownHelper(private val listener: ICountDownListener, private val millisInFuture: Long, private val key: String) {

    interface ICountDownListener {
        fun onTick(secondUntilFinished: Long)
        fun onFinish()
    }

    fun startCountDown() {
        // Cancels any countdown still registered under this key, even one started by another
        // instance.
        timers.remove(key)?.cancel()
        val timer = object : CountDownTimer(millisInFuture, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up to whole seconds: 59,001 ms left shows 60, and 1 ms left shows 1.
                listener.onTick((millisUntilFinished + 999L) / 1000L)
            }

            override fun onFinish() {
                // Removes the entry only while it is still this timer, so a newer timer under the
                // key stays registered.
                if (timers[key] === this) timers.remove(key)
                listener.onFinish()
            }
        }
        timers[key] = timer
        timer.start()
    }

    companion object {
        /**
         * Shared by all instances, which is what makes one countdown per key hold across screens.
         */
        private val timers = HashMap<String, CountDownTimer>()
    }
}
