/*
 * Names the five top-level tabs the app's navigation can select.
 */
package au.com.dalvevel.watch

enum class Tab { Home, Energy, Money, System, Account }
