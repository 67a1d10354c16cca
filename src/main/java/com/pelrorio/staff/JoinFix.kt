package com.pelrorio.staff

/** A fix the system offers while joining the terminal's access point. */
enum class JoinFix { TurnOnWifi, OpenWifiSettings, AddNetworkViaSystem }
