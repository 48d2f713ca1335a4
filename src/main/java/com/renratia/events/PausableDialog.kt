package com.renratia.events

import androidx.appcompat.app.AlertDialog

/**
 * A dialog that a pause dismisses, with the Unity callback to send when that happens.
 */
class PausableDialog(val dialog: AlertDialog, val callback: String)
