package com.renratia.activity.tasks

/**
 * Implemented by the activity that hosts a task fragment, which reports here when it is done.
 */
interface OnFragmentResultListener {
    /**
     * Called by the task fragment when it is done; RenraTiaGameActivity then removes that
     * fragment.
     */
    fun onFragmentComplete(result: ExpansionComplete)
}
