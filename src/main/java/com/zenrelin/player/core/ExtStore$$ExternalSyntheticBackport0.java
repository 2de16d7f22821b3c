/*
 * Declares an empty final class in the core package with no members.
 */
package com.zenrelin.player.core;

public final class ExtStore$$ExternalSyntheticBackport0 {}
