package com.renratia.licensing

import com.google.android.vending.expansion.downloader.DownloaderService

/**
 * The game's expansion-file download service; the downloader library does the work.
 */
class RenraTiaDownloaderService : DownloaderService()
