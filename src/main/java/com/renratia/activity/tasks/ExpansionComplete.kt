package com.renratia.activity.tasks

/**
 * ExpansionFragment's result: the expansion file is in place, or the game needs none.
 */
class ExpansionComplete
