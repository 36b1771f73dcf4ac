/*
 * Guice provider that returns the VellevoConfig Guice injected into its field, the same object on
 * every call.
 */
package com.vellevo.ggmobile.guice;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.vellevo.ggmobile.VellevoConfig;

public class VellevoConfigProvider implements Provider<VellevoConfig> {
	
	@Inject
	private VellevoConfig config;

	@Override
	public VellevoConfig get() {
		return config;
	}

}
