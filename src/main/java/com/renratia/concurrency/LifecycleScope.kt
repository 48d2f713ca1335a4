package com.renratia.concurrency

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.renratia.Logging
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * By construction and setup, this scope will cancel it's job when the lifecycle have
 * reached ON_DESTROY.
 *
 * NOTE: The scope must be added as an observer of the lifecycle.
 */
class LifecycleScope : CoroutineScope, LifecycleObserver {

	/**
	 * SupervisorJob lets a child coroutine fail without cancelling the rest of the scope.
	 */
	private val job: Job = SupervisorJob()

	/**
	 * Coroutines run on the main thread unless they switch dispatchers themselves.
	 */
	override val coroutineContext: CoroutineContext = job + Dispatchers.Main

	/**
	 * Runs only while this object is registered as an observer; once cancelled, the job cannot be
	 * restarted, so a new scope is needed for a new lifecycle.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	fun onDestroy() {
		Logging.log(TAG, "onDestroy() -> Cancelling job for scope")
		job.cancel()
	}

	companion object {
		private val TAG = LifecycleScope::class.java.simpleName
	}
}
