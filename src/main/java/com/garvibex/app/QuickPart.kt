/*
 * Names the two home-screen parts whose images can be switched: car and card.
 */
package com.garvibex.app

enum class QuickPart { CAR, CARD }
