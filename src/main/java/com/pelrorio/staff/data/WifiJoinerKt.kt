package com.pelrorio.staff.data

/**
 * Private, so it is visible only within this file.
 */
private const val TAG = "RestoWifi"
