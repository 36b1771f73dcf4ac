/*
 * Guice provider that returns the VellevoSettings Guice injected into its field, the same object
 * on every call.
 */
package com.vellevo.ggmobile.guice;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.vellevo.ggmobile.VellevoSettings;

public class VellevoSettingsProvider implements Provider<VellevoSettings> {

	@Inject
	private VellevoSettings settings;

	@Override
	public VellevoSettings get() {
		return settings;
	}
}
