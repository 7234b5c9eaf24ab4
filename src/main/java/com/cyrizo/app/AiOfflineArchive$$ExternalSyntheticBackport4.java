/*
 * An empty public final class with no members.
 */
package com.cyrizo.app;

public final class AiOfflineArchive$$ExternalSyntheticBackport4 {}
