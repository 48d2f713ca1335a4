/*
 * Provides a coroutine scope on the main dispatcher under a SupervisorJob, so a failing child does
 * not cancel its siblings; calling onDestroy cancels every coroutine launched in it.
 */
package com.renratia.concurrency

import com.renratia.Logging
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

class ClosableScope : CoroutineScope {
	private val job: Job = SupervisorJob()

	override val coroutineContext: CoroutineContext = job + Dispatchers.Main

	fun onDestroy() {
		Logging.log(TAG, "onDestroy() -> Cancelling job for scope")
		job.cancel()
	}

	companion object {
		private val TAG = ClosableScope::class.java.simpleName
	}
}
