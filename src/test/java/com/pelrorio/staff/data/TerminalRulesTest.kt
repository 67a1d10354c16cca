package com.pelrorio.staff.data

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Which entries are one terminal, how lists merge, what opens by itself, and what the device remembers. */
@RunWith(RobolectricTestRunner::class)
class TerminalRulesTest {

    private val a = Terminal("192.168.1.10", 9342, serverId = "srv-a")
    private val aMoved = Terminal("192.168.1.11", 9344, serverId = "srv-a")
    private val b = Terminal("192.168.1.20", 9342, serverId = "srv-b")
    private val plain = Terminal("192.168.1.10", 9342)

    @Test
    fun sameTerminalKeysOnServerIdWhenBothHaveOne() {
        assertTrue(sameTerminal(a, aMoved))
        assertFalse(sameTerminal(a, a.copy(serverId = "srv-other"))) // same address, another server
        assertTrue(sameTerminal(a, plain)) // one side without an id: the address decides
        assertFalse(sameTerminal(aMoved, plain))
        assertTrue(sameTerminal(plain, plain.copy(name = "Bar")))
    }

    @Test
    fun mergeKeepsOneRowPerTerminalWithAlternatives() {
        val list = listOf(a.copy(name = "Uno"), b)
        val c = Terminal("192.168.1.30", 9342)
        assertEquals(list + c, mergeTerminals(list, c))

        // The same server found at another address: the known entry stays, the new one (and its own
        // alternatives, one level deep) become its alternatives.
        val aThird = Terminal("192.168.1.12", 9342, serverId = "srv-a")
        val merged = mergeTerminals(list, aMoved.copy(alternatives = listOf(aThird)))
        assertEquals(listOf(a.copy(name = "Uno", alternatives = listOf(aMoved, aThird)), b), merged)
        // An entry without an id learns it.
        assertEquals(listOf(plain.copy(serverId = "srv-a")), mergeTerminals(listOf(plain), a))
        // The person was on the new address: it becomes the entry, the old one its alternative.
        val switched = mergeTerminals(list, aMoved, previous = aMoved)
        assertEquals(listOf(aMoved.copy(alternatives = listOf(a.copy(name = "Uno"))), b), switched)
    }

    @Test
    fun automaticTerminalNeverGuesses() {
        assertEquals(b, automaticTerminal(listOf(b), null))
        assertNull(automaticTerminal(emptyList(), null))
        assertNull(automaticTerminal(listOf(a, b), null))
        // The paired terminal is opened wherever it now answers, even among others.
        assertEquals(aMoved, automaticTerminal(listOf(b, aMoved), a))
        // Paired but not found: nothing, not the one other terminal; another server on its address: nothing.
        assertNull(automaticTerminal(listOf(b), a))
        assertNull(automaticTerminal(listOf(a.copy(serverId = "srv-new")), a))
    }

    @Test
    fun storeKeepsRecentsNewestFirstOnePerServer() {
        val context = RuntimeEnvironment.getApplication()
        val store = TerminalStore(context)
        assertEquals(emptyList<Terminal>(), store.load())

        val hosts = (1..7).map { Terminal("10.0.0.$it", 9342, name = "PC $it") }
        hosts.forEach { store.remember(it, reachable = true); Thread.sleep(2) }
        // At most 6, newest first, read back by a new store as after a restart.
        assertEquals(hosts.reversed().take(6).map { it.id }, TerminalStore(context).load().map { it.id })

        // The same server from a new address replaces its row and keeps the name and reachability it had.
        store.remember(Terminal("10.0.0.9", 9342, name = "Uno", serverId = "srv-1"), reachable = true)
        val moved = store.remember(Terminal("10.0.0.8", 9343, serverId = "srv-1"), reachable = null)
        assertEquals(6, moved.size)
        assertEquals(moved, store.load())
        with(moved.first()) {
            assertEquals(listOf("10.0.0.8:9343", "Uno", "srv-1", true), listOf(id, name, serverId, lastReachable))
        }
        assertEquals(1, moved.count { it.serverId == "srv-1" })

        // Forget goes by address only.
        assertEquals(6, store.forget(Terminal("10.0.0.9", 9342, serverId = "srv-1")).size)
        assertFalse(store.forget(Terminal("10.0.0.8", 9343)).any { it.serverId == "srv-1" })

        // Broken JSON reads as an empty list, and the next remember starts over.
        context.getSharedPreferences("resto-terminals", Context.MODE_PRIVATE).edit().putString("recent", "[{\"host\":").commit()
        assertEquals(emptyList<Terminal>(), store.load())
        assertEquals(listOf("10.0.0.1:9342"), store.remember(hosts[0], reachable = false).map { it.id })
    }
}
