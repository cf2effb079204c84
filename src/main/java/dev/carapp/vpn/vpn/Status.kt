/*
 * Connection states of the VPN, from disconnected through connected to error.
 */
package dev.carapp.vpn.vpn

enum class Status { Disconnected, Connecting, Connected, Stopping, Error }
