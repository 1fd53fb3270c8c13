/*
 * Declares an empty final class in the models package with no members.
 */
package com.bramelia.android.login.Models;

public final class b$$ExternalSyntheticBackport0 {}
