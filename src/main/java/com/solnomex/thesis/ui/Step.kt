package com.solnomex.thesis.ui

/** The onboarding progression. */
private enum class Step { WELCOME, HANDLE, WALLET, BACKUP, IMPORT }
