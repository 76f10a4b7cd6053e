/*
 * The bill on the Money tab (its figures, what makes it up, saving the billing period and
 * the tariff), with the upgrade paid, and what it shows without it.
 */
package au.com.dalvevel.watch

import org.junit.Test

class BillTest : AppTest() {
    override val portalNow = EnergyTest.NOW

    private fun openBill() {
        signIn()
        waitFor("Figtree Street home")
        press("Money")
        waitFor("Your power bill")
    }

    @Test
    fun bill() {
        portal("put", "figtree-home", "upgrade", "true")
        openBill()
        waitFor("So far")
        waitFor("Heading for")
        waitFor("1 Oct to 31 Dec · day 71 of 92")
        waitFor("What makes it up")
        listOf("Daily supply", "Power bought", "Solar credits").forEach { waitFor(it) }
        waitFor("Peak (4 to 9 pm)", substring = true)
        // Billing period: monthly from 1 Nov.
        tap("Quarterly")
        waitFor("Monthly")
        type("Start date", "2026-11-01")
        tap("Save")
        waitFor("Saved. Bills run monthly from 1 Nov.")
        waitFor("1 Dec to 31 Dec · day 10 of 31")
        // Tariff: another retailer's plan.
        tap("Energex (south-east Queensland)")
        tap("Ergon (regional Queensland)")
        tap("ex-tou")
        tap("Tariff 11 single rate")
        tap("Save tariff")
        waitFor("Saved. Your bill now uses Tariff 11 single rate.")
        waitFor("All day", substring = true)
    }

    @Test
    fun billNeedsTheUpgrade() {
        openBill()
        waitFor("This is part of the Solpac Watch upgrade.")
    }

    @Test
    fun settingsThePortalRefusesShowItsMessage() {
        portal("put", "figtree-home", "upgrade", "true")
        openBill()
        type("Start date", "14/03/2025")
        tap("Save")
        waitFor("Use a start date like 2025-03-14.")
        // Another retailer, but still the old retailer's plan.
        tap("Energex (south-east Queensland)")
        tap("Ergon (regional Queensland)")
        tap("Save tariff")
        waitFor("That plan isn’t on that network.")
    }
}
